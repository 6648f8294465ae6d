/*
 * Opens the dialer prefilled with the number after CommandUtils.digitsOnly filters it. ACTION_DIAL
 * only fills in the number, and the user places the call.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.IOException
import org.json.JSONObject

class CallCommand : JarvisCommand {
    override val action = "call"
    @Throws(IOException::class)
    override fun execute(params: JSONObject, context: Context): String {
        val number = CommandUtils.digitsOnly(params.optString("phone"))
        // If nothing is left after filtering, the command asks for the number instead of opening
        // the dialer.
        if (number.isBlank()) return "Please tell me the phone number to call."
        CommandUtils.launch(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
        return "Dialing $number…"
    }
}
