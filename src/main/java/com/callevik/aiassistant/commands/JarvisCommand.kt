/*
 * Contract for every assistant action: a fixed action name, an execute method that returns reply
 * text, and a matcher used by CommandRegistry.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

interface JarvisCommand {
    val action: String

    /** Execute the command and return a spoken/displayable response. */
    @Throws(IOException::class, JSONException::class)
    fun execute(params: JSONObject, context: Context): String

    /**
     * Case-insensitive, so "Chat" and "chat" select the same command.
     */
    fun matches(action: String) = action.equals(this.action, ignoreCase = true)
}
