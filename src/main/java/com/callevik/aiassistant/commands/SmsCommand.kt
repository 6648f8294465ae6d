package com.callevik.aiassistant.commands

import android.content.Context
import android.content.Intent
import android.net.Uri

import org.json.JSONObject

class SmsCommand : JarvisCommand {
    override val action = "sms"
    override fun execute(params: JSONObject, context: Context): String {
        // The blank check runs after digitsOnly, so input it reduces to nothing is asked for
        // again.
        val phone = CommandUtils.digitsOnly(params.optString("phone"))
        if (phone.isBlank()) return "Please tell me the phone number."
        // SENDTO with smsto: only opens a composer with the body prefilled; the user still sends.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone"))
            .putExtra("sms_body", params.optString("message"))
        CommandUtils.launch(context, intent)
        return "Opening SMS composer for $phone…"
    }
}
