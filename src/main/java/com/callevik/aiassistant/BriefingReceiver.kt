/*
 * Handles the briefing alarm. If the briefing is still enabled, it builds a multi-line summary
 * from the date, battery state, today's calendar events, the reminder count and recent WhatsApp
 * senders. It posts that summary as a notification that opens VoiceActivity. It then asks
 * BriefingManager to arm the next day's alarm, which keeps the daily chain going.
 */
package com.callevik.aiassistant

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.callevik.aiassistant.commands.CalendarHelper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BriefingReceiver : BroadcastReceiver() {

    companion object {
        const val CHANNEL_ID = "charlie_briefing"
        /**
         * The ID is fixed, so each new briefing replaces the previous notification instead of
         * stacking.
         */
        const val NOTIF_ID = 2001
    }

    override fun onReceive(context: Context, intent: Intent) {
        val prefs = Prefs(context)
        // Returning here also skips the reschedule at the end, so a disabled briefing stops
        // repeating.
        if (!prefs.briefingEnabled) return
        val text = buildBriefing(context)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O on; creating an already existing channel
        // ID again does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.briefing_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
        val openIntent = PendingIntent.getActivity(
            context, 0, Intent(context, VoiceActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The collapsed view shows only the first line, which is the greeting. BigTextStyle
        // reveals the full text when expanded.
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(context.getString(R.string.briefing_title))
            .setContentText(text.lineSequence().firstOrNull().orEmpty())
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(openIntent)
            .build()
        // A SecurityException from notify is swallowed, so the next day's alarm is still
        // scheduled.
        try {
            nm.notify(NOTIF_ID, notif)
        } catch (e: SecurityException) {
        }
        // The alarm has just fired at or after its set minute, so nextTriggerMillis rolls the time
        // to tomorrow.
        BriefingManager.schedule(context) // next day
    }

    /** Builds the morning briefing text from local sources. */
    private fun buildBriefing(context: Context): String {
        val now = Date()
        val lines = mutableListOf<String>()
        lines.add("Good morning, boss \u2600\ufe0f")
        val dayFmt = SimpleDateFormat("EEEE, MMMM d", Locale.getDefault())
        val timeFmt = SimpleDateFormat("h:mm a", Locale.getDefault())
        lines.add("It's ${dayFmt.format(now)}, ${timeFmt.format(now)}.")

        // Battery
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // Integer math truncates: a level of 3 with a scale of 4 gives 75, and a level of 45 with
        // a scale of 100 gives 45. A missing broadcast leaves the level at -1, so the battery line
        // is skipped.
        val pct = if (level >= 0) level * 100 / scale else -1
        if (pct >= 0) {
            // Only the CHARGING status counts, so a full battery on the charger reads as not
            // charging.
            val charging = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ==
                BatteryManager.BATTERY_STATUS_CHARGING
            lines.add(if (charging) "Battery is at $pct% and charging." else "Battery is at $pct%.")
        }

        // Today's calendar events
        val events = CalendarHelper.getTodayEvents(context)
        if (events.isEmpty()) {
            lines.add("No calendar events today.")
        } else {
            // The count covers all events, but only the first five are listed.
            lines.add("Today's events (${events.size}):")
            events.take(5).forEach { ev -> lines.add("\u2022 ${ev.title} at ${ev.timeLabel}") }
        }

        // Reminders
        val reminders = ReminderManager.list(context)
        if (reminders.isNotEmpty()) {
            lines.add("You have ${reminders.size} pending reminder(s).")
        }

        // WhatsApp
        val wa = WhatsAppListener.getRecent()
        if (wa.isNotEmpty()) {
            // distinct keeps the first-seen order of getRecent, and at most three names are shown.
            val senders = wa.map { it.sender }.distinct().take(3).joinToString(", ")
            lines.add("Recent WhatsApp messages from: $senders.")
        }

        return lines.joinToString("\n")
    }
}
