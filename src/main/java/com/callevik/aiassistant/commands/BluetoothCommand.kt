/*
 * Turns Bluetooth on or off from a "state" parameter. It checks the value, then checks
 * BLUETOOTH_CONNECT on Android 12 and newer, picks the adapter source by API level and calls
 * enable or disable. Every path, including exceptions, ends in a reply string.
 */
package com.callevik.aiassistant.commands

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import org.json.JSONObject

/** Enables/disables Bluetooth. On Android 12+ this needs the BLUETOOTH_CONNECT runtime permission. */
class BluetoothCommand : JarvisCommand {
    override val action = "bluetooth"

    override fun execute(params: JSONObject, context: Context): String {
        // The state is lowercased, so "ON" works. Anything else, including a missing value, asks
        // the user again.
        val state = params.optString("state", "").lowercase()
        if (state != "on" && state != "off") return "Should I turn Bluetooth on or off?"

        // Checking first gives the denied case a clear prompt before any Bluetooth call is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !CommandUtils.hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
        ) {
            return "I need the Nearby Devices (Bluetooth) permission. Please grant it and try again."
        }
        // This is the reply for a SecurityException that is still thrown after the check above
        // passes.
        val permissionDenied = "Bluetooth permission was denied. Please grant the Nearby Devices permission and try again."
        return try {
            // From API 31 the adapter comes from BluetoothManager, while older versions use the
            // deprecated static getter. A null adapter means the device has no Bluetooth.
            val adapter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            } else {
                @Suppress("DEPRECATION") BluetoothAdapter.getDefaultAdapter()
            }
            when {
                adapter == null -> "This device has no Bluetooth."
                state == "on" -> {
                    @Suppress("DEPRECATION")
                    val ok = adapter.enable()
                    if (ok) "Bluetooth turned on." else "Could not turn Bluetooth on."
                }
                else -> {
                    @Suppress("DEPRECATION")
                    val ok = adapter.disable()
                    if (ok) "Bluetooth turned off." else "Could not turn Bluetooth off."
                }
            }
        } catch (e: SecurityException) {
            permissionDenied
        } catch (e: Exception) {
            "Could not control Bluetooth: ${e.message}"
        }
    }
}
