/*
 * Holds one event instance: its title, its display time text and its start in epoch milliseconds.
 */
package com.callevik.aiassistant.commands

data class CalendarEvent(val title: String, val timeLabel: String, val startMillis: Long)
