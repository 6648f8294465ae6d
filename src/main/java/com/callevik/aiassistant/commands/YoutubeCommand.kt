package com.callevik.aiassistant.commands

import android.content.Context
import android.content.Intent
import android.net.Uri

import java.net.URLEncoder

import org.json.JSONObject

/** Opens a YouTube search for "query" (the YouTube app takes the link when it is installed). */
class YoutubeCommand : JarvisCommand {
    override val action = "youtube"
    override fun execute(params: JSONObject, context: Context): String {
        val query = params.optString("query")
        if (query.isBlank()) return "What should I search for on YouTube?"
        val url = "https://www.youtube.com/results?search_query=" + URLEncoder.encode(query, "UTF-8")
        CommandUtils.launch(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        return "Searching YouTube for \"$query\"…"
    }
}
