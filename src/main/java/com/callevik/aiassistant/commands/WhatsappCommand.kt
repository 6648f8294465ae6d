package com.callevik.aiassistant.commands

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.callevik.aiassistant.JarvisAccessibilityService

import java.net.URLEncoder

import org.json.JSONObject

/** Opens a WhatsApp chat by phone number, optionally sending a "message". */
class WhatsappCommand : JarvisCommand {
    override val action = "whatsapp"
    override fun execute(params: JSONObject, context: Context): String {
        val phone = CommandUtils.digitsOnly(params.optString("phone"))
        if (phone.isBlank()) return "Please tell me the phone number with country code."
        // "business", in any case, picks WhatsApp Business; anything else, including none, picks
        // WhatsApp.
        val pkg = if (params.optString("app").equals("business", true)) "com.whatsapp.w4b"
                  else "com.whatsapp"
        // wa.me expects the international number as digits, which is why the prompt asks for the
        // country code.
        var url = "https://wa.me/$phone"
        val message = params.optString("message")
        if (message.isNotBlank()) {
            // Spaces encode as "+", e.g. "hi there" gives "?text=hi+there".
            url += "?text=" + URLEncoder.encode(message, "UTF-8")
        }
        // setPackage keeps the link in the chosen WhatsApp app instead of a browser.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { setPackage(pkg) }
        CommandUtils.launch(context, intent)
        if (message.isNotBlank()) {
            // Give the chat a moment to open, then tap "Send".
            Thread {
                // On its own thread so the 2.5 s wait doesn't block; the tap's result is ignored.
                Thread.sleep(2500)
                JarvisAccessibilityService.tapByText("Send")
            }.start()
            return "Sending WhatsApp message to $phone…"
        }
        return "Opening WhatsApp chat with $phone…"
    }
}
