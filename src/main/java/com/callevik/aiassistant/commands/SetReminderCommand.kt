/*
 * Schedules a reminder through ReminderManager at a computed trigger time. The time comes either
 * from a relative "minutes_from_now" or from an "hour"/"minute" clock time. The reply echoes the
 * trigger time formatted in the default locale.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import com.callevik.aiassistant.ReminderManager
import java.util.Calendar
import org.json.JSONObject

class SetReminderCommand : JarvisCommand {
    override val action = "set_reminder"

    override fun execute(params: JSONObject, context: Context): String {
        val what = params.optString("text")
        if (what.isBlank()) return "What should I remind you about?"

        val triggerAt: Long
        // When both forms are present, minutes_from_now wins.
        if (params.has("minutes_from_now")) {
            // A missing or non-numeric value becomes -1 and, like zero, is rejected.
            val mins = params.optInt("minutes_from_now", -1)
            if (mins <= 0) return "Please tell me in how many minutes."
            // For example, 90 minutes adds 5,400,000 ms, and the Long literal keeps the
            // multiplication in Long.
            triggerAt = System.currentTimeMillis() + mins * 60_000L
        } else if (params.has("hour")) {
            val h = params.optInt("hour", -1)
            // Minute defaults to 0, so hour 18 alone means 18:00.
            val min = params.optInt("minute", 0)
            if (h !in 0..23 || min !in 0..59)
                return "Please tell me the reminder time, e.g. hour 18 minute 0."
            val cal = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, h)
                set(Calendar.MINUTE, min)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // A time that has already passed today means tomorrow.
            if (cal.timeInMillis <= System.currentTimeMillis()) {
                // At 19:00, a request for hour 18 becomes 18:00 tomorrow; DAY_OF_YEAR addition
                // rolls over month and year ends.
                cal.add(Calendar.DAY_OF_YEAR, 1)
            }
            triggerAt = cal.timeInMillis
        } else {
            return "Please tell me when — in how many minutes, or at what time."
        }

        ReminderManager.schedule(context, what, triggerAt)
        val whenStr = java.text.SimpleDateFormat("EEE MMM d, h:mm a",
            java.util.Locale.getDefault()).format(java.util.Date(triggerAt))
        return "Reminder set for $whenStr: \"$what\"."
    }
}
