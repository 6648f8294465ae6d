package com.callevik.aiassistant.commands

import android.content.Context

import org.json.JSONObject

class TodayEventsCommand : JarvisCommand {
    override val action = "today_events"
    override fun execute(params: JSONObject, context: Context): String {
        val events = CalendarHelper.getTodayEvents(context)
        // The text from formatForAi is the whole reply, with no wording added.
        return CalendarHelper.formatForAi(events)
    }
}
