/*
 * Turns background hotword listening on, off or to the opposite setting. It saves the choice in
 * Prefs and starts or stops HotwordService to match.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import android.content.Intent
import com.callevik.aiassistant.HotwordService
import com.callevik.aiassistant.Prefs
import org.json.JSONObject

class HotwordCommand : JarvisCommand {
    override val action = "hotword"

    override fun execute(params: JSONObject, context: Context): String {
        val state = params.optString("state", "toggle")
        val prefs = Prefs(context)
        // Any state other than "on" or "off", including the default "toggle", flips the stored
        // setting.
        val newState = when (state.lowercase()) {
            "on" -> true
            "off" -> false
            else -> !prefs.hotwordEnabled
        }
        prefs.hotwordEnabled = newState

        val svc = Intent(context, HotwordService::class.java)
        return if (newState) {
            // If starting as a foreground service throws, it falls back to a plain startService.
            // An exception from that fallback is not caught here.
            try {
                context.startForegroundService(svc)
            } catch (e: Exception) {
                context.startService(svc)
            }
            "Background listening turned on. Say \"Hey Charlie\" anytime."
        } else {
            context.stopService(svc)
            "Background listening turned off."
        }
    }
}
