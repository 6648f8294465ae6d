package com.callevik.aiassistant

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Delayed + natural auto-reply ke liye manager.
 * N minutes baad check karta hai agar message abhi bhi pending hai toh AI se
 * insaani, casual reply generate karke bhejta hai.
 */
object AutoReplyManager {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds at most one pending task per key. Scheduling the same key again replaces the older
     * task.
     */
    private val pendingReplies = mutableMapOf<String, Runnable>()

    /**
     * Ek incoming message ke baad auto-reply schedule karo.
     * @param key unique message key
     * @param sender message bhejne wala
     * @param messageText message ka content
     * @param source "whatsapp" ya "sms"
     */
    fun scheduleAutoReply(
        context: Context,
        key: String,
        sender: String,
        messageText: String,
        source: String
    ) {
        val prefs = Prefs(context)
        if (!prefs.autoReplyEnabled) return

        // Pehle wala pending reply cancel karo (agar same conversation ka follow-up aa raha hai)
        cancelAutoReply(key)

        // A 5 minute setting gives 300000 ms.
        val delayMs = prefs.autoReplyDelayMinutes * 60 * 1000L

        val task = Runnable {
            // The task unregisters itself before replying, so a later cancel of this key is a
            // no-op.
            pendingReplies.remove(key)
            checkAndReply(context, key, sender, messageText, source)
        }
        pendingReplies[key] = task
        handler.postDelayed(task, delayMs)
    }

    fun cancelAutoReply(key: String) {
        pendingReplies.remove(key)?.let { handler.removeCallbacks(it) }
    }

    fun cancelAll() {
        pendingReplies.values.forEach { handler.removeCallbacks(it) }
        pendingReplies.clear()
    }

    private fun checkAndReply(context: Context, key: String, sender: String, messageText: String, source: String) {
        val prefs = Prefs(context)
        // Checked again at fire time, so turning the setting off during the delay stops the reply.
        if (!prefs.autoReplyEnabled) return

        // WhatsApp ke liye: sender abhi bhi recent list mein hai ya nahi
        val stillUnread = when (source) {
            "whatsapp" -> WhatsAppListener.getRecent().any { it.sender.equals(sender, ignoreCase = true) }
            "sms" -> true // SMS ka koi simple unread check nahi; reply bhej do
            else -> true
        }

        // WhatsApp replies only if the sender is still in the recent list, compared ignoring case.
        // SMS and other sources always continue.
        if (!stillUnread) return

        // AI se natural reply generate karo
        generateNaturalReply(context, sender, messageText) { reply ->
            if (reply.isNotBlank()) {
                // Any source other than whatsapp or sms sends nothing.
                when (source) {
                    "whatsapp" -> WhatsAppListener.replyTo(sender, reply)
                    "sms" -> SmsHelper.sendSms(context, sender, reply)
                }
            }
        }
    }

    /**
     * AI se ek natural, short, casual reply generate karo.
     */
    private fun generateNaturalReply(
        context: Context,
        sender: String,
        messageText: String,
        callback: (String) -> Unit
    ) {
        val prefs = Prefs(context)
        // Built per reply from the current prefs, so setting changes apply to the next reply.
        val client = AiClient(
            prefs.serverUrl, prefs.activationKey, DeviceInfo.deviceId(context),
            prefs.model, prefs.assistantName, prefs.personalityStyle, prefs.customInstructions
        )

        // Prompt banao jo AI ko bataye ke insaan jaisa natural reply do
        val prompt = """
            You are replying to a personal message as the phone owner.
            Be NATURAL and HUMAN — like a real person texting a friend.
            Rules:
            - Keep it SHORT (1-2 sentences max).
            - Use casual, warm tone. Some Roman Urdu is fine if the message is in Roman Urdu.
            - NEVER say you're an AI, assistant, or bot.
            - NEVER use formal language or bullet points.
            - If you don't know the answer, say you'll get back to them (e.g. "acha dekhta hun, thori der me batata hun").
            - Don't over-explain. Real people text briefly.

            Incoming message from $sender: "$messageText"

            Write ONLY the reply text, nothing else.
        """.trimIndent()

        client.sendMessage(prompt, "You are a human texting a friend. Reply naturally and briefly. No AI disclaimers.") { result ->
            val reply = result.getOrNull()?.data?.optString("reply") ?: ""
            // Only the "reply" field is sent. An answer without one, or a failed result, is blank
            // and gets the fixed text below.
            // Pehle do sentences tak, max 300 characters
            val finalReply = reply.trim().removeSurrounding("\"")
                .split(Regex("(?<=[.!?])\\s+"))
                .take(2)
                .joinToString(" ")
                .take(300)
            // Keeps two sentences split after . ! or ?, capped at 300 chars. "Haan. Theek hai!
            // Kal." becomes "Haan. Theek hai!". Blank output falls back to fixed text, so the
            // callback never gets blank.
            if (finalReply.isBlank()) {
                callback("Acha, dekhta hun. Thori der me reply karta hun.")
            } else {
                callback(finalReply)
            }
        }
    }
}
