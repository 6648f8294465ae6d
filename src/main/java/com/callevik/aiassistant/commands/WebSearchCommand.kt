package com.callevik.aiassistant.commands

import android.content.Context
import android.content.Intent
import android.net.Uri

import java.net.URLEncoder

import org.json.JSONObject

class WebSearchCommand : JarvisCommand {
    override val action = "web_search"
    override fun execute(params: JSONObject, context: Context): String {
        val query = params.optString("query")
        if (query.isBlank()) return "What should I search for?"
        // ACTION_WEB_SEARCH is tried first; if launching it throws, the Google search URL below is
        // opened instead.
        try {
            val intent = Intent(Intent.ACTION_WEB_SEARCH).putExtra("query", query)
            CommandUtils.launch(context, intent)
            return "Searching the web for \"$query\"…"
        } catch (_: Exception) { }
        // Encoded so the query fits one parameter, e.g. "cats & dogs" becomes "cats+%26+dogs".
        val url = "https://www.google.com/search?q=" + URLEncoder.encode(query, "UTF-8")
        CommandUtils.launch(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        return "Searching the web for \"$query\"…"
    }
}
