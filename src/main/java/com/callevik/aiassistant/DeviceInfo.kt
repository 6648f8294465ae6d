package com.callevik.aiassistant

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.UUID

/** Identifies this device to the server (activation and chat requests). */
object DeviceInfo {

    /**
     * The system's ANDROID_ID; where the system has none, a random id made once and kept in this
     * app's own preferences, so the id stays the same between runs.
     */
    @SuppressLint("HardwareIds")
    fun deviceId(context: Context): String {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }?.let { return it }
        val sp = context.getSharedPreferences("charlie_device", Context.MODE_PRIVATE)
        return sp.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { sp.edit().putString("device_id", it).apply() }
    }

    /** Maker and model, e.g. "Google Pixel 8". */
    fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"
}
