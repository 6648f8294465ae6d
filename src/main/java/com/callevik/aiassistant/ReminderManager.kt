package com.callevik.aiassistant

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device reminders/timers, scheduled with AlarmManager. Each one fires
 * an Android notification at the scheduled time.
 */
object ReminderManager {

    /**
     * Reminders live in their own preferences file, as one JSON array string under KEY_LIST.
     */
    private const val PREFS = "charlie_reminders"
    private const val KEY_LIST = "reminders"

    data class Reminder(
        val id: String,
        val text: String,
        /** Epoch millis this reminder is scheduled to fire. */
        val triggerAt: Long,
    )

    /**
     * Pruning runs before the new reminder is added, so it is stored even if triggerAt has already
     * passed. The list is saved before the alarm is registered.
     */
    fun schedule(context: Context, text: String, triggerAt: Long): Reminder {
        val reminder = Reminder(id = UUID.randomUUID().toString(), text = text, triggerAt = triggerAt)
        val all = loadAll(context).toMutableList()
        // Prune anything whose fire time has already passed.
        all.removeAll { it.triggerAt <= System.currentTimeMillis() }
        all.add(reminder)
        saveAll(context, all)
        scheduleAlarm(context, reminder)
        return reminder
    }

    /**
     * Returns false and changes nothing when no stored reminder has this id. The alarm is
     * cancelled through a PendingIntent rebuilt by pendingIntent(), so the match depends on the
     * same request code and target.
     */
    fun cancel(context: Context, id: String): Boolean {
        val all = loadAll(context).toMutableList()
        val target = all.firstOrNull { it.id == id } ?: return false
        cancelAlarm(context, target)
        all.remove(target)
        saveAll(context, all)
        return true
    }

    /** All reminders still scheduled to fire, soonest first. Prunes past entries. */
    fun list(context: Context): List<Reminder> {
        // Only entries strictly later than now are kept, so one due at exactly now is dropped.
        // Storage is rewritten only when something was dropped.
        val now = System.currentTimeMillis()
        val all = loadAll(context)
        val upcoming = all.filter { it.triggerAt > now }.sortedBy { it.triggerAt }
        if (upcoming.size != all.size) {
            saveAll(context, upcoming)
        }
        return upcoming
    }

    /** Re-registers every still-pending alarm. Re-scheduling an existing
     *  PendingIntent (same id -> same hashCode requestCode + flags) simply
     *  overwrites it, so this is safe to call repeatedly. */
    fun rescheduleAll(context: Context) {
        list(context).forEach { scheduleAlarm(context, it) }
    }

    /** Human-readable list of reminders, one per line. */
    fun formatForAi(reminders: List<Reminder>): String {
        if (reminders.isEmpty()) return "No pending reminders."
        // The format is built per call in the device locale and shows weekday, month, day and
        // 12-hour time. Each line shows only the first 8 characters of the id.
        val fmt = SimpleDateFormat("EEE MMM d, h:mm a", Locale.getDefault())
        return reminders.joinToString("\n") { r ->
            "- [${r.id.take(8)}] \"${r.text}\" at ${fmt.format(Date(r.triggerAt))}"
        }
    }

    private fun scheduleAlarm(context: Context, reminder: Reminder) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = pendingIntent(context, reminder)
        // Exact alarms may be unavailable or revoked (SecurityException);
        // in that case fall back to an inexact alarm.
        var exactScheduled = false
        // From Android 12 (S), exact alarms need canScheduleExactAlarms(); earlier releases always
        // allow them. The catch covers the permission being revoked between the check and the
        // call.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (am.canScheduleExactAlarms()) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.triggerAt, pi)
                    exactScheduled = true
                }
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.triggerAt, pi)
                exactScheduled = true
            }
        } catch (e: SecurityException) {
            // Fall through to the inexact fallback below.
        }
        if (!exactScheduled) {
            // Inexact fallback: the OS may defer it slightly.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.triggerAt, pi)
        }
    }

    private fun cancelAlarm(context: Context, reminder: Reminder) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pendingIntent(context, reminder))
    }

    /**
     * Extras are not part of PendingIntent identity, so the alarm is keyed by the receiver class
     * and reminder.id.hashCode(). FLAG_UPDATE_CURRENT replaces the extras of an existing one, and
     * FLAG_IMMUTABLE is required on Android 12 and later.
     */
    private fun pendingIntent(context: Context, reminder: Reminder): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            putExtra(ReminderReceiver.EXTRA_ID, reminder.id)
            putExtra(ReminderReceiver.EXTRA_TEXT, reminder.text)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, reminder.id.hashCode(), intent, flags)
    }

    private fun loadAll(context: Context): MutableList<Reminder> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LIST, "[]") ?: "[]"
        val out = mutableListOf<Reminder>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                // A malformed entry stops parsing, leaving out it and every later entry. If entry
                // 2 of 5 is bad, only entries 0 and 1 are returned.
                val o = arr.getJSONObject(i)
                out += Reminder(o.getString("id"), o.getString("text"), o.getLong("triggerAt"))
            }
        } catch (e: Exception) {
            // Corrupt storage — keep whatever was parsed so far.
        }
        return out
    }

    private fun saveAll(context: Context, reminders: List<Reminder>) {
        val arr = JSONArray()
        reminders.forEach {
            arr.put(JSONObject().put("id", it.id).put("text", it.text).put("triggerAt", it.triggerAt))
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LIST, arr.toString()).apply()
    }
}
