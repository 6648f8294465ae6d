package com.callevik.aiassistant.commands

import android.content.Context

import com.callevik.aiassistant.Prefs

import org.json.JSONObject

/**
 * Runs a smart-home scene by POSTing it to the webhook configured in Settings.
 */
class SmartHomeSceneCommand : AsyncJarvisCommand {
    override val action = "smart_home_scene"

    /**
     * Both entry points share this one body, so the POST runs on whichever thread calls execute.
     */
    override fun execute(params: JSONObject, context: Context): String =
        executeBackground(params, context)

    override fun executeBackground(params: JSONObject, context: Context): String {
        val prefs = Prefs(context)
        // Trimmed first, so a URL of only spaces counts as unset.
        val url = prefs.webhookUrl.trim()
        if (url.isBlank()) return "Please set your Smart Home webhook URL in Settings first."
        val scene = params.optString("scene")
        if (scene.isBlank()) return "Which scene should I run?"

        val body = JSONObject()
            .put("scene", scene)
            .put("token", prefs.webhookToken)
            .toString()
        return try {
            // Only a 2xx status counts as success; other statuses are reported with their code,
            // and thrown errors become a message.
            val code = postJson(url, body)
            if (code in 200..299) "Scene \"$scene\" activated."
            else "The smart home hub answered with HTTP $code. Check the webhook URL in Settings."
        } catch (e: Exception) {
            "Could not reach your smart home hub: ${e.message}"
        }
    }
}
