package com.callevik.aiassistant.commands

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.callevik.aiassistant.ContactHelper

import org.json.JSONObject

class SmsContactCommand : JarvisCommand {
    override val action = "sms_contact"
    override fun execute(params: JSONObject, context: Context): String {
        val name = params.optString("name")
        if (name.isBlank()) return "Who should I send the SMS to?"
        // Checked before the lookup because ContactHelper reads the contacts provider.
        if (!CommandUtils.hasPermission(context, Manifest.permission.READ_CONTACTS))
            return "I need permission to read your contacts. Please grant Contacts permission and try again."
        // The stored number goes into smsto: as returned, without digitsOnly; the reply names the
        // contact instead of the number.
        val phone = ContactHelper.getPhoneNumber(context, name)
            ?: return "I could not find \"$name\" in your contacts. Please check the name."
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone"))
            .putExtra("sms_body", params.optString("message"))
        CommandUtils.launch(context, intent)
        return "Opening SMS composer for $name…"
    }
}
