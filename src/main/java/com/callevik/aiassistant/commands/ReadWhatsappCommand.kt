/*
 * Reads recent WhatsApp messages from WhatsAppListener.formatForAi. Any text containing "No
 * recent", in any case, becomes a fixed reply; other text gets a header.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import com.callevik.aiassistant.WhatsAppListener
import org.json.JSONObject

class ReadWhatsappCommand : JarvisCommand {
    override val action = "read_whatsapp"

    override fun execute(params: JSONObject, context: Context): String {
        val msgs = WhatsAppListener.formatForAi()
        return if (msgs.contains("No recent", ignoreCase = true))
            "No recent WhatsApp messages."
        else "Recent WhatsApp messages:\n$msgs"
    }
}
