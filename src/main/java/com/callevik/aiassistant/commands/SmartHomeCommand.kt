/*
 * Controls a smart-home device by POSTing its device, state and token as JSON to the webhook URL
 * saved in Prefs. HTTP status codes and network errors are turned into spoken replies. execute
 * delegates to executeBackground, so both entry points behave the same. postJson performs blocking
 * network I/O on the calling thread.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import com.callevik.aiassistant.Prefs
import org.json.JSONObject

class SmartHomeCommand : AsyncJarvisCommand {
    override val action = "smart_home"

    override fun execute(params: JSONObject, context: Context): String =
        executeBackground(params, context)

    override fun executeBackground(params: JSONObject, context: Context): String {
        val prefs = Prefs(context)
        val url = prefs.webhookUrl.trim()
        if (url.isBlank())
            return "Please set your Smart Home webhook URL in Settings first."
        val device = params.optString("device")
        if (device.isBlank()) return "Which device should I control?"
        // A missing state defaults to toggle, and lowercasing lets "ON" pass the check below.
        val state = params.optString("state", "toggle").lowercase()
        if (state !in setOf("on", "off", "toggle"))
            return "State must be \"on\" or \"off\" — which one for $device?"

        val body = JSONObject()
            .put("device", device)
            .put("state", state)
            .put("token", prefs.webhookToken)
            .toString()

        return try {
            val code = postJson(url, body)
            // Any 2xx status counts as success; other codes are reported with their number.
            if (code in 200..299) "Done — $device turned $state."
            else "The smart home hub answered with HTTP $code. Check the webhook URL in Settings."
        } catch (e: Exception) {
            "Could not reach your smart home hub: ${e.message}"
        }
    }
}

fun postJson(urlString: String, jsonBody: String): Int {
    val url = java.net.URL(urlString)
    // The 10-second connect and read timeouts bound the wait; a timeout throws and is caught in
    // executeBackground.
    val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        connectTimeout = 10_000
        readTimeout = 10_000
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
    }
    try {
        java.io.OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(jsonBody) }
        // responseCode returns 4xx and 5xx statuses as numbers rather than throwing, so the caller
        // can report them.
        return conn.responseCode
    } finally {
        // The finally block disconnects even when writing the body throws.
        conn.disconnect()
    }
}
