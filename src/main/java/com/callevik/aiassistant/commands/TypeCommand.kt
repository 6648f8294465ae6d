package com.callevik.aiassistant.commands

import android.content.Context

import com.callevik.aiassistant.JarvisAccessibilityService

import org.json.JSONObject

class TypeCommand : JarvisCommand {
    override val action = "type"
    override fun execute(params: JSONObject, context: Context): String {
        accessibilityGuard()?.let { return it }
        val text = params.optString("text")
        // isEmpty, not isBlank, so whitespace-only text is still typed.
        if (text.isEmpty()) return "What should I type?"
        // The reply quotes the text exactly as given.
        return if (JarvisAccessibilityService.typeText(text)) "Typed \"$text\"."
        else "I could not find a text field to type into."
    }
}
