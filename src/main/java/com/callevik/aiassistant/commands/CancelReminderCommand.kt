/*
 * Cancels one pending reminder picked by an id or id prefix: it fetches the pending list from
 * ReminderManager, finds the match and asks ReminderManager to cancel it by the full id.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import com.callevik.aiassistant.ReminderManager
import org.json.JSONObject

class CancelReminderCommand : JarvisCommand {
    override val action = "cancel_reminder"

    override fun execute(params: JSONObject, context: Context): String {
        val id = params.optString("id").trim()
        val reminders = ReminderManager.list(context)
        // A blank id cancels nothing; it lists the pending reminders so the user can name one.
        if (id.isBlank()) {
            return if (reminders.isEmpty()) "You have no pending reminders to cancel."
            else "Which reminder should I cancel? Tell me its id:\n" + ReminderManager.formatForAi(reminders)
        }
        // An exact id and a prefix are both accepted, and the first match in list order wins.
        val target = reminders.firstOrNull { it.id == id || it.id.startsWith(id) }
            ?: return "I could not find a reminder with id \"$id\"."
        return if (ReminderManager.cancel(context, target.id))
            "Cancelled the reminder: \"${target.text}\"."
        else "Could not cancel that reminder."
    }
}
