/*
 * Copies the "text" parameter to the system clipboard as a plain-text clip, and reports either a
 * confirmation or the exception's message.
 */
package com.callevik.aiassistant.commands

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import org.json.JSONObject

class ClipboardCopyCommand : JarvisCommand {
    override val action = "clipboard_copy"

    override fun execute(params: JSONObject, context: Context): String {
        val text = params.optString("text")
        if (text.isBlank()) return "What should I copy to the clipboard?"
        return try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // "Charlie" is only the clip's label; the clip's content is the given text alone.
            cm.setPrimaryClip(ClipData.newPlainText("Charlie", text))
            "Copied to clipboard."
        } catch (e: Exception) {
            "Could not copy to clipboard: ${e.message}"
        }
    }
}
