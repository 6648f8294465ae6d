/*
 * Gives today's date as the full weekday, month name, day and year in the device locale. A
 * non-blank "reply" from the AI is returned in its place.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateCommand : JarvisCommand {
    override val action = "date"

    override fun execute(params: JSONObject, context: Context): String {
        val now = SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault()).format(Date())
        return params.optString("reply").ifBlank { "Today is $now." }
    }
}
