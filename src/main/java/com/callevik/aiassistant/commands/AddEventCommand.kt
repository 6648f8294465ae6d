/*
 * Turns a JSON request into a prefilled calendar insert screen. It checks for a title and a valid
 * hour and minute, builds a local start time for today or tomorrow, and hands an ACTION_INSERT
 * intent to CommandUtils.launch. The reply asks the user to confirm the event in the calendar app.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import org.json.JSONObject
import java.util.Calendar

class AddEventCommand : JarvisCommand {
    override val action = "add_event"
    override fun execute(params: JSONObject, context: Context): String {
        val title = params.optString("title")
        if (title.isBlank()) return "What should I call the event?"
        // The hour defaults to -1 so that a missing hour fails the range check below, while a
        // missing minute means on the hour.
        val hour = params.optInt("hour", -1)
        val minute = params.optInt("minute", 0)
        if (hour !in 0..23 || minute !in 0..59) {
            return "What time is the event? Tell me the hour and minute."
        }
        // Any day other than "tomorrow" (in any case) is booked for today, so "monday" gives
        // today's date.
        val day = params.optString("day", "today").lowercase()
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // The day is added after the time is set, so 09:30 stays 09:30 tomorrow; a time
            // already past today is still booked for today.
            if (day == "tomorrow") add(Calendar.DAY_OF_YEAR, 1)
        }
        val intent = Intent(Intent.ACTION_INSERT).apply {
            data = CalendarContract.Events.CONTENT_URI
            putExtra(CalendarContract.Events.TITLE, title)
            putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal.timeInMillis)
            // The end is always one hour after the start: 3,600,000 ms.
            putExtra(CalendarContract.EXTRA_EVENT_END_TIME, cal.timeInMillis + 3600_000L)
            params.optString("description").takeIf { it.isNotBlank() }
                ?.let { putExtra(CalendarContract.Events.DESCRIPTION, it) }
            params.optString("location").takeIf { it.isNotBlank() }
                ?.let { putExtra(CalendarContract.Events.EVENT_LOCATION, it) }
        }
        // A launch failure is caught here and returned as a message, so this command never throws
        // from the launch.
        return try {
            CommandUtils.launch(context, intent)
            "Opening the calendar to add \"$title\" ${if (day == "tomorrow") "tomorrow" else "today"} at ${"%02d:%02d".format(hour, minute)} — just confirm it."
        } catch (e: Exception) {
            "Could not open the calendar app: ${e.message}"
        }
    }
}
