package com.callevik.aiassistant.commands

import android.content.Context

import com.callevik.aiassistant.JarvisAccessibilityService

import org.json.JSONObject

class SwipeCommand : JarvisCommand {
    override val action = "swipe"
    override fun execute(params: JSONObject, context: Context): String {
        // The accessibility check runs before the direction is read.
        accessibilityGuard()?.let { return it }
        // Only "down" swipes down; any other value, or none, swipes up, and the reply says so.
        val dir = if (params.optString("direction", "up").lowercase() == "down") "down" else "up"
        val ok = if (dir == "down") JarvisAccessibilityService.swipeDown()
                 else JarvisAccessibilityService.swipeUp()
        return if (ok) "Swiped $dir." else "Could not swipe right now."
    }
}
