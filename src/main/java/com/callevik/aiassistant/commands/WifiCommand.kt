package com.callevik.aiassistant.commands

import android.content.Context
import android.content.Intent
import android.provider.Settings

import org.json.JSONObject

class WifiCommand : JarvisCommand {
    override val action = "wifi"
    override fun execute(params: JSONObject, context: Context): String {
        val state = params.optString("state", "").lowercase()
        return try {
            // The Wi-Fi panel intent needs Android 10; if launching throws, full Wi-Fi settings
            // open instead.
            CommandUtils.launch(context, Intent(Settings.Panel.ACTION_WIFI))
            // "state" only changes the wording; nothing is switched here.
            if (state == "on" || state == "off")
                "Opening the Wi-Fi panel — please turn Wi-Fi $state there. (Android does not allow apps to switch Wi-Fi directly.)"
            else "Opening the Wi-Fi panel…"
        } catch (_: Exception) {
            CommandUtils.launch(context, Intent(Settings.ACTION_WIFI_SETTINGS))
            "Opening Wi-Fi settings…"
        }
    }
}
