/*
 * Checks reminders and the daily briefing through Robolectric's AlarmManager and
 * NotificationManager shadows. Reminders are scheduled through ReminderManager, which reads its
 * list from a JSON array under "reminders" in the charlie_reminders preferences. Firing an alarm
 * and idling the main looper lets the notification be posted and the entry leave the list. Other
 * tests cover cancelling, pruning of stored data and re-arming on boot. The briefing alarm's
 * summary names battery, calendar, reminders and WhatsApp senders, and the alarm sets itself again
 * for the next day.
 */
package com.callevik.aiassistant

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmsTest {

    /**
     * These are getters rather than stored values, so each access reads the shadow's current state
     * after alarms are set or fired.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications

    @Test
    fun reminderFiresItsNotificationThenLeavesTheList() {
        val reminder = ReminderManager.schedule(app, "call Ami", System.currentTimeMillis() + 60_000)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(reminder.triggerAt, alarm.triggerAtMs)
        // fireAlarm sends the alarm's pending intent; delivery goes through the main looper, so
        // idle() must run before the notification exists.
        alarms.fireAlarm(alarm)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("call Ami", shadowOf(notifications.single()).contentText)
        assertTrue(ReminderManager.list(app).isEmpty())
    }

    @Test
    fun cancelByIdRemovesTheReminderAndItsAlarm() {
        val reminder = ReminderManager.schedule(app, "gym", System.currentTimeMillis() + 60_000)
        assertTrue(ReminderManager.cancel(app, reminder.id))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Cancelling the same id a second time returns false because nothing matches any more.
        assertTrue(!ReminderManager.cancel(app, reminder.id))
    }

    @Test
    fun listPrunesPastRemindersAndKeepsWhatParsedBeforeABadEntry() {
        val now = System.currentTimeMillis()
        // The entries are stored out of order: one is already past, "d" has no text or triggerAt,
        // and "e" comes after it. list() is expected to give "soon" then "later". So the past
        // entry is pruned, results are ordered by trigger time, and nothing after the bad entry
        // survives.
        val stored = JSONArray()
            .put(JSONObject().put("id", "b").put("text", "later").put("triggerAt", now + 120_000))
            .put(JSONObject().put("id", "a").put("text", "past").put("triggerAt", now - 1))
            .put(JSONObject().put("id", "c").put("text", "soon").put("triggerAt", now + 60_000))
            .put(JSONObject().put("id", "d"))
            .put(JSONObject().put("id", "e").put("text", "lost").put("triggerAt", now + 60_000))
        app.getSharedPreferences("charlie_reminders", 0).edit().putString("reminders", stored.toString()).commit()
        assertEquals(listOf("soon", "later"), ReminderManager.list(app).map { it.text })
        // The pruned list is written back, so two entries remain in storage.
        assertEquals(2, JSONArray(app.getSharedPreferences("charlie_reminders", 0).getString("reminders", "")).length())
    }

    @Test
    fun bootSetsTheRemindersAndTheBriefingAgain() {
        val stored = JSONArray().put(JSONObject().put("id", "r1").put("text", "pay bills")
            .put("triggerAt", System.currentTimeMillis() + 60_000))
        app.getSharedPreferences("charlie_reminders", 0).edit().putString("reminders", stored.toString()).commit()
        Prefs(app).briefingEnabled = true
        // setPackage limits the broadcast to this app. Afterwards the stored reminder and the
        // enabled briefing each have an alarm, which makes two.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(2, alarms.scheduledAlarms.size)
    }

    @Test
    fun briefingAlarmPostsTheDaysSummaryAndSetsTomorrows() {
        Prefs(app).apply { briefingEnabled = true; briefingHour = 8; briefingMinute = 0 }
        BriefingManager.schedule(app)
        // The briefing alarm lands on the next 08:00 that is still in the future, so it must be
        // later than now.
        val at = Calendar.getInstance().apply { timeInMillis = alarms.scheduledAlarms.single().triggerAtMs }
        assertEquals(8 to 0, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
        assertTrue(at.timeInMillis > System.currentTimeMillis())

        // A level of 45 on a scale of 50 is reported as 90%, the figure the summary line checks.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
            .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        ReminderManager.schedule(app, "call Ami", System.currentTimeMillis() + 3_600_000)
        val listener = Robolectric.buildService(WhatsAppListener::class.java).create().get()
        val wa = android.app.Notification.Builder(app, "c").setContentTitle("Ali").setContentText("hi").build()
        // The WhatsApp notification is posted to a created listener service so the briefing can
        // list its sender, Ali.
        val sbn = StatusBarNotification("com.whatsapp", "com.whatsapp", 5, null, 0, 0, 0, wa, android.os.Process.myUserHandle(), 0L)
        listener.onNotificationPosted(sbn)
        // Among the reminder's and the briefing's alarms, this picks the one whose pending intent
        // targets BriefingReceiver.
        alarms.fireAlarm(alarms.scheduledAlarms.first { it.operation?.let { op -> shadowOf(op).savedIntent.component?.className } == BriefingReceiver::class.java.name })
        shadowOf(android.os.Looper.getMainLooper()).idle()
        listener.onNotificationRemoved(sbn)

        val text = notifications.single().extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString()
        val lines = text.lines()
        // Expected lines are the greeting, a line starting "It's ", then battery, calendar,
        // pending reminder count and WhatsApp senders, in that order.
        assertEquals("Good morning, boss \u2600\ufe0f", lines[0])
        assertTrue(lines[1], lines[1].startsWith("It's "))
        assertEquals(listOf("Battery is at 90% and charging.", "No calendar events today.",
            "You have 1 pending reminder(s).", "Recent WhatsApp messages from: Ali."), lines.drop(2))
        // Tomorrow's briefing is set again.
        assertEquals(1, alarms.scheduledAlarms.count { shadowOf(it.operation!!).savedIntent.component?.className == BriefingReceiver::class.java.name })

        // With the briefing turned off, calling the receiver directly posts nothing, so there is
        // still one notification.
        Prefs(app).briefingEnabled = false
        BriefingReceiver().onReceive(app, Intent())
        assertEquals(1, notifications.size)
    }
}
