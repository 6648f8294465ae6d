/*
 * Returns the AI's "reply" text unchanged, or "OK." when that parameter is absent.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import org.json.JSONObject

class ChatCommand : JarvisCommand {
    override val action = "chat"

    override fun execute(params: JSONObject, context: Context): String {
        return params.optString("reply", "OK.")
    }
}
