/*
 * Handles the broadcast that ReminderManager's alarm PendingIntent delivers. It removes the
 * reminder from the stored list and posts a high-priority notification that opens VoiceActivity
 * when tapped.
 */
package com.callevik.aiassistant

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

/** Fires a reminder notification when its AlarmManager-scheduled time arrives,
 *  then removes it from ReminderManager's pending list (a one-shot reminder). */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without an id, nothing is removed and no notification is posted.
        val id = intent.getStringExtra(EXTRA_ID) ?: return
        val text = intent.getStringExtra(EXTRA_TEXT) ?: "Reminder"

        // Runs before notifying, so the stored entry is gone even if posting fails. It returns
        // false if list() already pruned the entry.
        ReminderManager.cancel(context, id)

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Needed on API 26 and above. Creating an existing channel again does not change its
            // importance.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_HIGH),
            )
        }

        val openIntent = Intent(context, VoiceActivity::class.java)
        val pi = PendingIntent.getActivity(
            context,
            id.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Reminder")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        try {
            // Uses the same hashCode id as the tap intent, so two ids that collide replace each
            // other's notification.
            nm.notify(id.hashCode(), notification)
        } catch (e: SecurityException) {
            // Notification permission denied — nothing to show; the reminder
            // has already been removed from the pending list above.
        }
    }

    companion object {
        const val CHANNEL_ID = "charlie_reminders"
        const val EXTRA_ID = "reminder_id"
        const val EXTRA_TEXT = "reminder_text"
    }
}
