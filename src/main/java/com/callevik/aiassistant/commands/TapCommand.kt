package com.callevik.aiassistant.commands

import android.content.Context

import com.callevik.aiassistant.JarvisAccessibilityService

import org.json.JSONObject

class TapCommand : JarvisCommand {
    override val action = "tap"
    override fun execute(params: JSONObject, context: Context): String {
        accessibilityGuard()?.let { return it }
        // Trimmed, so whitespace-only text counts as empty.
        val text = params.optString("text").trim()
        if (text.isEmpty()) return "What should I tap on the screen?"
        // Short pause before searching the screen for the text.
        try { Thread.sleep(600) } catch (_: InterruptedException) {}
        return if (JarvisAccessibilityService.tapByText(text)) "Tapped \"$text\"."
        else "I could not find \"$text\" on the screen. The right screen may not be open yet."
    }
}
