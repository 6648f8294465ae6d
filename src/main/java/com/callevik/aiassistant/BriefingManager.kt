/*
 * Keeps a single alarm that wakes the device and broadcasts to BriefingReceiver at the next
 * occurrence of the saved briefing hour and minute. schedule reads Prefs, computes that time and
 * tries an exact alarm, falling back to an inexact one. The receiver calls schedule again after
 * each firing, so one alarm at a time makes the briefing repeat daily. cancel works because
 * pendingIntent rebuilds the same request code and intent every time.
 */
package com.callevik.aiassistant

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.format.DateFormat

import java.util.Calendar

/**
 * Schedules the daily morning briefing alarm.
 */
object BriefingManager {

    /**
     * schedule and cancel both use this request code, so they address the same PendingIntent.
     */
    private const val REQUEST_CODE = 9001

    fun schedule(context: Context) {
        val prefs = Prefs(context)
        if (!prefs.briefingEnabled) return
        val triggerAt = nextTriggerMillis(prefs.briefingHour, prefs.briefingMinute)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pendingIntent(context)
        // This stays false when exact alarms are not permitted on S or later, or when the call
        // throws SecurityException.
        var scheduled = false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (am.canScheduleExactAlarms()) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                    scheduled = true
                }
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                scheduled = true
            }
        } catch (e: SecurityException) {
            // fall back below
        }
        // This inexact alarm covers both of those cases, so the briefing is still armed, though it
        // may fire late.
        if (!scheduled) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
    }

    /**
     * The PendingIntent is rebuilt with the same code and target, so this removes whatever
     * schedule set.
     */
    fun cancel(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pendingIntent(context))
    }

    fun rescheduleIfEnabled(context: Context) {
        val prefs = Prefs(context)
        if (prefs.briefingEnabled) schedule(context)
    }

    /** Human-readable time in the device's time format. */
    fun formatTime(context: Context, hour: Int, minute: Int): String {
        // Only the hour and minute are set; the date and seconds stay at now, which the time
        // format does not show.
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }
        return DateFormat.getTimeFormat(context).format(cal.time)
    }

    private fun nextTriggerMillis(hour: Int, minute: Int): Long {
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // For example, at 08:30 with a 07:00 setting, today's 07:00 has passed, so tomorrow's
        // 07:00 is used. A time exactly equal to now also rolls over, so an alarm rescheduled at
        // its own trigger moment moves to the next day.
        if (cal.timeInMillis <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        return cal.timeInMillis
    }

    /**
     * FLAG_UPDATE_CURRENT reuses the existing PendingIntent instead of creating a second one.
     */
    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context, REQUEST_CODE,
            Intent(context, BriefingReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}
