@file:JvmName("SmartHomeCommandKt")

package com.callevik.aiassistant.commands

/**
 * Returns only the HTTP status code. The response body is never read.
 */
fun postJson(urlString: String, jsonBody: String): Int {
    val url = java.net.URL(urlString)
    val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
        requestMethod = "POST"
        doOutput = true
        // A hub that does not answer raises a timeout instead of blocking indefinitely.
        connectTimeout = 10_000
        readTimeout = 10_000
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
    }
    try {
        // Closing the writer completes the body before responseCode waits for the reply.
        java.io.OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(jsonBody) }
        return conn.responseCode
    } finally {
        // Runs whether the write or the status read fails.
        conn.disconnect()
    }
}
