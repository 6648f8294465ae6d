/*
 * Sets screen brightness from a 0–100 "level" by writing system settings, which needs the Modify
 * system settings grant.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import android.provider.Settings
import org.json.JSONObject

class BrightnessCommand : JarvisCommand {
    override val action = "brightness"
    override fun execute(params: JSONObject, context: Context): String {
        // Only the presence of the key is checked. A non-numeric value reads as -1 and is clamped
        // to 0 below.
        if (!params.has("level")) return "What brightness level? Tell me a number from 0 to 100."
        if (!Settings.System.canWrite(context)) {
            return "I need the \"Modify system settings\" permission to change brightness. " +
                   "Please tap \"Grant Write Settings\" in the app Settings, then try again."
        }
        // Out-of-range values are clamped, so 150 becomes 100 and -20 becomes 0.
        val level = params.optInt("level", -1).coerceIn(0, 100)
        return try {
            val resolver = context.contentResolver
            // Switch the display to manual brightness control before setting the level.
            Settings.System.putInt(
                resolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
            )
            // Maps the percentage to the 0–255 setting with integer division, so 50 gives 127 and
            // 100 gives 255.
            val value = (level * 255) / 100
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, value)
            "Brightness set to $level%."
        } catch (e: Exception) {
            "Could not change brightness: ${e.message}"
        }
    }
}
