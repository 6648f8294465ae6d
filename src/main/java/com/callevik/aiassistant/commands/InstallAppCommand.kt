/*
 * Asks AppHelper for an installed app matching the name before it builds any Play Store link. The
 * store is reached only when no app is found or the found app has no launch intent.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.callevik.aiassistant.AppHelper
import org.json.JSONObject

/**
 * Handles "install app X": opens the app if it is already installed, otherwise
 * opens its Play Store page (or a Play Store search when the package is unknown).
 */
class InstallAppCommand : JarvisCommand {
    override val action = "install_app"

    override fun execute(params: JSONObject, context: Context): String {
        val name = params.optString("app").trim()
        if (name.isEmpty()) return "Which app should I install?"

        val installed = AppHelper.findApp(context, name)
        if (installed != null) {
            val intent = context.packageManager.getLaunchIntentForPackage(installed.packageName)
            if (intent != null) {
                CommandUtils.launch(context, intent)
                return "\"$name\" is already installed — opened ${installed.name}."
            }
        }

        val directPackage = AppHelper.knownPackage(name)
        val uri = if (directPackage != null) "market://details?id=$directPackage"
        else "market://search?q=${Uri.encode(name)}&c=apps"
        return try {
            val storeIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
                // Pins the intent to the Play Store package so that no other market handler
                // receives it.
                setPackage("com.android.vending")
            }
            CommandUtils.launch(context, storeIntent)
            "Opened the Play Store for \"$name\". Say \"tap install\" and I will tap " +
                "the Install button for you."
        } catch (e: Exception) {
            "Could not open the Play Store: ${e.message}"
        }
    }
}
