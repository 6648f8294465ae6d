package com.callevik.aiassistant

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Alarms do not survive a reboot: sets the reminders and the daily briefing again. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        ReminderManager.rescheduleAll(context)
        BriefingManager.rescheduleIfEnabled(context)
    }
}
