/*
 * Reports the clipboard text read through ClipboardHelper, and treats null and blank text alike as
 * an empty clipboard.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import org.json.JSONObject

class ClipboardReadCommand : JarvisCommand {
    override val action = "clipboard_read"

    override fun execute(params: JSONObject, context: Context): String {
        val text = ClipboardHelper.readText(context)
        return if (text.isNullOrBlank()) "The clipboard is empty."
        else "Clipboard contains: \"$text\""
    }
}
