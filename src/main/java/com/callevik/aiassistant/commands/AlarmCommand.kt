/*
 * Sets an alarm through the system clock from an hour, an optional minute and an optional label,
 * then echoes the time back as text.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import android.content.Intent
import android.provider.AlarmClock
import org.json.JSONObject

class AlarmCommand : JarvisCommand {
    override val action = "alarm"
    override fun execute(params: JSONObject, context: Context): String {
        // A missing hour becomes -1 and is rejected, while a missing minute means :00.
        val hour = params.optInt("hour", -1)
        val minute = params.optInt("minute", 0)
        if (hour !in 0..23 || minute !in 0..59) {
            return "Please tell me the alarm time, for example hour 7 minute 30."
        }
        val intent = Intent(AlarmClock.ACTION_SET_ALARM).apply {
            putExtra(AlarmClock.EXTRA_HOUR, hour)
            putExtra(AlarmClock.EXTRA_MINUTES, minute)
            params.optString("label").takeIf { it.isNotBlank() }
                ?.let { putExtra(AlarmClock.EXTRA_MESSAGE, it) }
            // This asks the clock app to set the alarm without opening its screen.
            putExtra(AlarmClock.EXTRA_SKIP_UI, true)
        }
        // Unlike AddEventCommand, this has no try, so any exception from launch reaches the
        // caller.
        CommandUtils.launch(context, intent)
        val label = params.optString("label").takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
        // Hour 7, minute 5 and label "gym" give "Alarm set for 07:05 (gym)."
        return "Alarm set for %02d:%02d%s.".format(hour, minute, label)
    }
}
