/*
 * Queries Calendar Provider instances for the current local day and turns each row into a
 * CalendarEvent in start-time order. formatForAi then flattens that list into text lines. Without
 * READ_CALENDAR, getTodayEvents returns an empty list; on a query error it returns whatever rows
 * were collected before the error.
 */
package com.callevik.aiassistant.commands

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.provider.CalendarContract
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Reads today's calendar events from the device's Calendar Provider (needs READ_CALENDAR). */
object CalendarHelper {

    fun getTodayEvents(context: Context): List<CalendarEvent> {
        if (!CommandUtils.hasPermission(context, Manifest.permission.READ_CALENDAR)) return emptyList()
        val events = mutableListOf<CalendarEvent>()
        try {
            // Starts from now and truncates the time to local midnight to get the day's first
            // millisecond.
            val today = Calendar.getInstance()
            today.set(Calendar.HOUR_OF_DAY, 0)
            today.set(Calendar.MINUTE, 0)
            today.set(Calendar.SECOND, 0)
            today.set(Calendar.MILLISECOND, 0)
            val dayStart = today.timeInMillis
            // The next local midnight minus 1 ms, which is the last millisecond of the day, also on
            // a 23- or 25-hour day.
            today.add(Calendar.DAY_OF_MONTH, 1)
            val dayEnd = today.timeInMillis - 1

            // The Instances URI takes the range as two appended path ids, begin and then end.
            // Recurring events appear once per occurrence in that range.
            val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
                .also { ContentUris.appendId(it, dayStart); ContentUris.appendId(it, dayEnd) }
                .build()

            // A null cursor skips the block, so the result is an empty list.
            context.contentResolver.query(
                uri,
                arrayOf(CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.ALL_DAY),
                null, null,
                "${CalendarContract.Instances.BEGIN} ASC"
            )?.use { cursor ->
                val titleIdx = cursor.getColumnIndex(CalendarContract.Instances.TITLE)
                val beginIdx = cursor.getColumnIndex(CalendarContract.Instances.BEGIN)
                val allDayIdx = cursor.getColumnIndex(CalendarContract.Instances.ALL_DAY)
                // The time text follows the device locale, for example "9:05 AM".
                val fmt = SimpleDateFormat("h:mm a", Locale.getDefault())
                while (cursor.moveToNext()) {
                    // A missing column and a null title both give "(no title)".
                    val title = if (titleIdx >= 0) cursor.getString(titleIdx) ?: "(no title)" else "(no title)"
                    // Without a BEGIN column, the start and the displayed time fall back to epoch
                    // 0.
                    val begin = if (beginIdx >= 0) cursor.getLong(beginIdx) else 0L
                    // All-day rows get the label "all day" instead of a clock time.
                    val allDay = allDayIdx >= 0 && cursor.getInt(allDayIdx) == 1
                    events += CalendarEvent(title, if (allDay) "all day" else fmt.format(Date(begin)), begin)
                }
            }
        } catch (e: Exception) {
            // Rows read before the failure are kept and returned.
            return events
        }
        return events
    }

    /** Compact text form of the events for the AI. */
    fun formatForAi(events: List<CalendarEvent>): String {
        if (events.isEmpty()) return "No calendar events today."
        // Each event becomes one line, for example - "Standup" at 9:00 AM.
        return events.joinToString("\n") { "- \"${it.title}\" at ${it.timeLabel}" }
    }
}
