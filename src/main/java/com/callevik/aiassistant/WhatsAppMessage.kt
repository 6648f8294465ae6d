package com.callevik.aiassistant

/** A WhatsApp message captured from a notification. */
data class WhatsAppMessage(
    val sender: String,
    val text: String,
    val timestamp: Long,
    val notificationKey: String
)
