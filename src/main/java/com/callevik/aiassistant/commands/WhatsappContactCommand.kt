package com.callevik.aiassistant.commands

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.callevik.aiassistant.ContactHelper
import com.callevik.aiassistant.JarvisAccessibilityService

import java.net.URLEncoder

import org.json.JSONObject

class WhatsappContactCommand : JarvisCommand {
    override val action = "whatsapp_contact"
    override fun execute(params: JSONObject, context: Context): String {
        val name = params.optString("name")
        if (name.isBlank()) return "Who should I message on WhatsApp?"
        // Checked before the lookup because ContactHelper reads the contacts provider.
        if (!CommandUtils.hasPermission(context, Manifest.permission.READ_CONTACTS))
            return "I need permission to read your contacts. Please grant Contacts permission and try again."
        // The stored number goes into the wa.me link as returned, without digitsOnly.
        val phone = ContactHelper.getPhoneNumber(context, name)
            ?: return "I could not find \"$name\" in your contacts. Please check the name."
        // "business", in any case, picks WhatsApp Business; anything else, including none, picks
        // WhatsApp.
        val pkg = if (params.optString("app").equals("business", true)) "com.whatsapp.w4b"
                  else "com.whatsapp"
        var url = "https://wa.me/$phone"
        val message = params.optString("message")
        // Only a non-blank message adds "?text=", and only then is Send tapped.
        if (message.isNotBlank())
            url += "?text=" + URLEncoder.encode(message, "UTF-8")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { setPackage(pkg) }
        CommandUtils.launch(context, intent)
        if (message.isNotBlank()) {
            // The reply is returned before the tap, so it says "Sending" whether or not Send is
            // found.
            Thread {
                Thread.sleep(2500)
                JarvisAccessibilityService.tapByText("Send")
            }.start()
            return "Sending WhatsApp message to $name…"
        }
        return "Opening WhatsApp chat with $name…"
    }
}
