package com.callevik.aiassistant

import android.content.Context
import android.os.Build
import android.telephony.SmsManager

/** Sends a text message directly (needs SEND_SMS). */
object SmsHelper {

    /** Returns false when the message could not be handed to the SMS service. */
    fun sendSms(context: Context, to: String, text: String): Boolean = try {
        val sms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java) ?: return false
        } else {
            @Suppress("DEPRECATION") SmsManager.getDefault()
        }
        sms.sendMultipartTextMessage(to, null, sms.divideMessage(text), null, null)
        true
    } catch (e: Exception) {
        false
    }
}
