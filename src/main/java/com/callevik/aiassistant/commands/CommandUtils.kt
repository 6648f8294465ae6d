package com.callevik.aiassistant.commands

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Small helpers shared by the commands. */
object CommandUtils {

    /** Keeps only the digits, so "+92 300-1234567" becomes "923001234567". */
    fun digitsOnly(text: String): String = text.filter { it.isDigit() }

    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Starts the intent, in a new task when the context is not an activity. An intent that nothing
     * handles throws ActivityNotFoundException to the caller, which may fall back on another one.
     */
    fun launch(context: Context, intent: Intent) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
