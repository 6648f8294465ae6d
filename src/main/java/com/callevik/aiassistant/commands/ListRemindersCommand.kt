/*
 * Lists pending reminders from ReminderManager in the same format CancelReminderCommand uses when
 * it asks for an id, or says there are none.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import com.callevik.aiassistant.ReminderManager
import org.json.JSONObject

class ListRemindersCommand : JarvisCommand {
    override val action = "list_reminders"

    override fun execute(params: JSONObject, context: Context): String {
        val reminders = ReminderManager.list(context)
        return if (reminders.isEmpty()) "You have no pending reminders."
        else "Pending reminders:\n" + ReminderManager.formatForAi(reminders)
    }
}
