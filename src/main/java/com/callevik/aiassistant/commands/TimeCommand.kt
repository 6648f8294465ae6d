package com.callevik.aiassistant.commands

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class TimeCommand : JarvisCommand {
    override val action = "time"
    override fun execute(params: JSONObject, context: Context): String {
        // "h:mm a" gives 12-hour time in the device locale, e.g. "3:05 PM".
        val timeStr = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date())
        // A non-blank "reply" replaces the time.
        return params.optString("reply").ifBlank { "The time is $timeStr." }
    }
}
