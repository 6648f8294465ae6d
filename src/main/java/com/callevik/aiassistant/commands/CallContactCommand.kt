/*
 * Looks up a contact's phone number by name and opens the dialer with it, after checking
 * READ_CONTACTS. A missing name, a missing permission or no match each returns a prompt instead.
 */
package com.callevik.aiassistant.commands

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.callevik.aiassistant.ContactHelper
import java.io.IOException
import org.json.JSONObject

class CallContactCommand : JarvisCommand {
    override val action = "call_contact"
    @Throws(IOException::class)
    override fun execute(params: JSONObject, context: Context): String {
        val name = params.optString("name")
        if (name.isBlank()) return "Who should I call?"
        if (!CommandUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            return "I need permission to read your contacts. Please grant Contacts permission and try again."
        }
        // A null result from ContactHelper means no match, and the reply echoes the name so the
        // user can correct it.
        val number = ContactHelper.getPhoneNumber(context, name)
            ?: return "I could not find \"$name\" in your contacts. Please check the name."
        // ACTION_DIAL only shows the number in the dialer, so placing the call is left to the
        // user.
        CommandUtils.launch(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
        return "Calling $name…"
    }
}
