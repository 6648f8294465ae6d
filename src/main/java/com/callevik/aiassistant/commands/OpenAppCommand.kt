/*
 * Turns a request to open an app into a launch and always returns a reply string. It tries three
 * sources in order: an explicit "package" parameter, then AppHelper.findApp on the spoken name,
 * then a fixed table of common names. launchPackage starts the package's launcher intent when the
 * package manager has one. Otherwise it tries to open the Play Store listing and reports the app
 * as not installed.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.callevik.aiassistant.AppHelper
import org.json.JSONObject

class OpenAppCommand : JarvisCommand {
    override val action = "open_app"

    override fun execute(params: JSONObject, context: Context): String {
        // An explicit package wins even when "app" is also given, and the package string doubles
        // as the spoken label.
        val explicitPkg = params.optString("package").trim()
        if (explicitPkg.isNotEmpty()) {
            return launchPackage(context, explicitPkg, explicitPkg)
        }
        val name = params.optString("app").trim()
        if (name.isEmpty()) return "Which app should I open?"

        val found = AppHelper.findApp(context, name)
        // The matched entry's own name becomes the label, so the reply uses the name AppHelper
        // knows rather than the user's wording.
        if (found != null) return launchPackage(context, found.packageName, found.name)

        val pkg = mapAppToPackage(name)
        // The table returns "settings" and "camera" as markers, so they must be caught here before
        // launchPackage treats them as package names; camera opens an image-capture intent rather
        // than a specific app.
        if (pkg.lowercase() == "settings") {
            CommandUtils.launch(context, Intent(android.provider.Settings.ACTION_SETTINGS))
            return "Opening Settings…"
        }
        if (pkg.lowercase() == "camera") {
            CommandUtils.launch(context, Intent(MediaStore.ACTION_IMAGE_CAPTURE))
            return "Opening Camera…"
        }
        // For example "Google Maps" lowercases to "google maps", maps to
        // com.google.android.apps.maps, and the reply echoes the user's original spelling.
        if (pkg.isNotBlank()) return launchPackage(context, pkg, name)

        return "I could not find an app called \"$name\" on this phone."
    }

    private fun launchPackage(context: Context, pkg: String, label: String): String {
        // Null here means the package is not installed or has no launcher activity, which sends
        // control to the store fallback.
        val launch = context.packageManager.getLaunchIntentForPackage(pkg)
        return if (launch != null) {
            CommandUtils.launch(context, launch)
            "Opening $label…"
        } else {
            // Any failure to open the store is swallowed, so the not-installed reply is returned
            // whether or not the store page appeared.
            try {
                CommandUtils.launch(context, Intent(
                    Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")
                ).apply { `package` = "com.android.vending" })
            } catch (_: Exception) {}
            "The app \"$label\" does not seem to be installed."
        }
    }

    // "settings" and "camera" are markers handled in execute, not real package names.
    private fun mapAppToPackage(app: String): String = when (app.lowercase().trim()) {
        "whatsapp"       -> "com.whatsapp"
        "telegram"       -> "org.telegram.messenger"
        "spotify"        -> "com.spotify.music"
        "youtube"        -> "com.google.android.youtube"
        "instagram"      -> "com.instagram.android"
        "facebook"       -> "com.facebook.katana"
        "tiktok"         -> "com.zhiliaoapp.musically"
        "chrome"         -> "com.android.chrome"
        "maps", "google maps" -> "com.google.android.apps.maps"
        "camera"         -> "camera"
        "photos", "gallery"  -> "com.google.android.apps.photos"
        "settings"       -> "settings"
        "calculator"     -> "com.android.calculator2"
        "clock"          -> "com.google.android.deskclock"
        "email", "gmail" -> "com.google.android.gm"
        "contacts"       -> "com.android.contacts"
        "play store", "playstore" -> "com.android.vending"
        else             -> ""
    }
}
