/*
 * Presses the system Back button through JarvisAccessibilityService and reports whether it worked.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import com.callevik.aiassistant.JarvisAccessibilityService
import org.json.JSONObject

class BackCommand : JarvisCommand {
    override val action = "back"
    override fun execute(params: JSONObject, context: Context): String {
        // A non-null message from accessibilityGuard ends the command early with that message.
        accessibilityGuard()?.let { return it }
        return if (JarvisAccessibilityService.pressBack()) "Went back." else "Could not go back right now."
    }
}
