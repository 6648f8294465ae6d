package com.callevik.aiassistant

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Watches incoming WhatsApp (and WhatsApp Business) notifications so Charlie can:
 *  - feed recent messages to the AI, and
 *  - reply to a chat through the notification's reply action.
 *
 * Requires notification access to be enabled for this app.
 */
class WhatsAppListener : NotificationListenerService() {

    override fun onCreate() {
        super.onCreate()
        // replyTo reaches activeNotifications through this reference. It returns false while no
        // service instance exists.
        instance = this
    }

    override fun onDestroy() {
        // Cleared so replyTo stops using a destroyed service and returns false instead.
        instance = null
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val pkg = sbn.packageName
        if (pkg != WHATSAPP_PACKAGE && pkg != WHATSAPP_BUSINESS_PACKAGE) return

        val notification = sbn.notification ?: return
        val extras = notification.extras ?: return
        // Bundle.getString returns null when the title is stored as a non-String CharSequence.
        // Such notifications then count as blank and are skipped.
        val sender = extras.getString(Notification.EXTRA_TITLE)?.trim().orEmpty()
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim().orEmpty()
        // Notifications without both a sender and a text are neither stored nor offered for
        // auto-reply.
        if (sender.isBlank() || text.isBlank()) return

        // Store newest first, replacing any earlier entry for the same notification, and keep the latest MAX_MESSAGES.
        synchronized(lock) {
            // A reposted notification keeps its key, so its newer text replaces the old entry
            // instead of adding a duplicate.
            recent.removeAll { it.notificationKey == sbn.key }
            recent.add(0, WhatsAppMessage(sender, text, System.currentTimeMillis(), sbn.key))
            // Index 0 is the newest entry, so trimming the end drops the oldest. At most 10
            // entries remain.
            while (recent.size > MAX_MESSAGES) recent.removeAt(recent.size - 1)
        }

        // Offer an auto-reply for this chat.
        AutoReplyManager.scheduleAutoReply(
            this,
            "wa:$sender",
            sender,
            text,
            "whatsapp"
        )
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        if (sbn.packageName != WHATSAPP_PACKAGE && sbn.packageName != WHATSAPP_BUSINESS_PACKAGE) return
        // Once the notification is gone, its entry leaves the AI summary and replyTo can no longer
        // target it.
        synchronized(lock) { recent.removeAll { it.notificationKey == sbn.key } }
    }

    companion object {
        const val WHATSAPP_PACKAGE = "com.whatsapp"
        const val WHATSAPP_BUSINESS_PACKAGE = "com.whatsapp.w4b"
        private const val MAX_MESSAGES = 10

        @Volatile private var instance: WhatsAppListener? = null
        private val lock = Any()
        private val recent = mutableListOf<WhatsAppMessage>()

        fun getRecent(): List<WhatsAppMessage> = synchronized(lock) { recent.toList() }

        /** Plain-text summary fed to the AI. */
        fun formatForAi(): String = synchronized(lock) {
            if (recent.isEmpty()) "No recent WhatsApp messages."
            else recent.joinToString("; ") { "${it.sender}: ${it.text}" }
        }

        /**
         * Fires the notification's reply action with [message] for the chat matching [sender]
         * (exact name first, then partial match). Returns true if the reply was sent.
         */
        fun replyTo(sender: String, message: String): Boolean {
            val service = instance ?: return false
            // Exact match comes first. "Ali" picks "Ali" even when a newer "Alina" exists.
            // Otherwise the newest sender containing the text wins.
            val target = synchronized(lock) {
                recent.find { it.sender.equals(sender, ignoreCase = true) }
                    ?: recent.find { it.sender.contains(sender, ignoreCase = true) }
            } ?: return false

            // A stored entry counts only while its notification is still active, because the reply
            // goes through that live notification. An unbound listener has no active list.
            val sbn = service.activeNotifications?.find { it.key == target.notificationKey } ?: return false
            val notification = sbn.notification
            // The title-based fallback may return an action without remote inputs. The check below
            // rejects it.
            val replyAction = notification.findReplyAction() ?: return false
            val remoteInputs = replyAction.remoteInputs.orEmpty()
            if (remoteInputs.isEmpty()) return false

            return try {
                val intent = Intent()
                val results = Bundle()
                // The same message goes into every result key the action declares.
                remoteInputs.forEach { results.putCharSequence(it.resultKey, message) }
                RemoteInput.addResultsToIntent(remoteInputs, intent, results)
                replyAction.actionIntent.send(service, 0, intent)
                true
            } catch (_: PendingIntent.CanceledException) {
                false
            }
        }

        private fun Notification.findReplyAction(): Notification.Action? {
            val actions = this.actions ?: return null
            // Prefer the action that actually accepts a typed reply.
            actions.forEach { a -> if (a.remoteInputs?.isNotEmpty() == true) return a }
            // Fallback: a "Reply"-titled action.
            return actions.find { it.title?.toString()?.contains("reply", ignoreCase = true) == true }
        }

        /** True if notification access is enabled for this app. */
        fun isAccessEnabled(context: Context): Boolean {
            val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners").orEmpty()
            // The setting is a colon-separated list of component names, each checked for this
            // package name.
            return flat.isNotBlank() && flat.split(":").any {
                it.contains(context.packageName, ignoreCase = true)
            }
        }
    }
}
