/*
 * Builds a one-line battery report. Every failure path, including a thrown exception, returns a
 * message instead of throwing.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import org.json.JSONObject

/** Reads the battery level and charge state from the sticky ACTION_BATTERY_CHANGED broadcast. */
class BatteryCommand : JarvisCommand {
    override val action = "battery"

    override fun execute(params: JSONObject, context: Context): String = try {
        // Registering a null receiver only returns the current sticky intent, so no receiver is
        // left registered.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        if (intent == null) {
            "Could not read the battery status."
        } else {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            // The scale defaults to 100, so the percentage stays usable if that extra is missing.
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            if (level < 0) {
                "Could not read the battery status."
            } else {
                // This uses integer division, so level 45 on scale 50 gives 90. A zero scale
                // throws ArithmeticException, and the catch turns it into a message.
                val pct = level * 100 / scale
                val stateText = when (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                    BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
                    // Discharging and not charging share one reply.
                    BatteryManager.BATTERY_STATUS_DISCHARGING,
                    BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "not charging"
                    BatteryManager.BATTERY_STATUS_FULL -> "fully charged"
                    else -> "in an unknown state"
                }
                "Battery is at $pct% and $stateText."
            }
        }
    } catch (e: Exception) {
        "Could not read the battery status: ${e.message}"
    }
}
