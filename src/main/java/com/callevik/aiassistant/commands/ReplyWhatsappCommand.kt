/*
 * Replies to a WhatsApp sender through WhatsAppListener.replyTo. It refuses when the sender or
 * message is blank and explains a false result as a missing notification or missing access.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import com.callevik.aiassistant.WhatsAppListener
import org.json.JSONObject

class ReplyWhatsappCommand : JarvisCommand {
    override val action = "reply_whatsapp"

    override fun execute(params: JSONObject, context: Context): String {
        val sender = params.optString("sender")
        val message = params.optString("message")
        // optString gives an empty string for absent keys, so missing and whitespace-only values
        // both land in this check.
        if (sender.isBlank() || message.isBlank())
            return "Please tell me who to reply to and what to say."
        val ok = WhatsAppListener.replyTo(sender, message)
        return if (ok) "Replied to $sender on WhatsApp."
        else "I could not find a recent WhatsApp notification from $sender. " +
             "Make sure notification access is enabled and there is an unread message."
    }
}
