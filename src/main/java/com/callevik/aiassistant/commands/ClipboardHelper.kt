package com.callevik.aiassistant.commands

import android.content.ClipboardManager
import android.content.Context

/** Reads the current clipboard text, or null if it is empty or unreadable. */
object ClipboardHelper {
    fun readText(context: Context): String? {
        return try {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = cm.primaryClip ?: return null
            if (clip.itemCount == 0) return null
            // Only the first item is read. coerceToText turns non-text items into text, and blank
            // results become null, like any exception.
            clip.getItemAt(0).coerceToText(context)?.toString()?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }
    }
}
