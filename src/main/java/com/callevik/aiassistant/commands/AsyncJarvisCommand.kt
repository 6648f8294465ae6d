/*
 * Adds to JarvisCommand an executeBackground entry point that returns reply text and may throw
 * JSONException.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

interface AsyncJarvisCommand : JarvisCommand {
    @Throws(JSONException::class)
    fun executeBackground(params: JSONObject, context: Context): String
}
