/*
 * Switches the camera torch on, off or to the opposite of its last remembered state. It first
 * checks the Camera permission, then uses the first camera that reports a flash unit.
 */
package com.callevik.aiassistant.commands

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import org.json.JSONObject

class FlashlightCommand : JarvisCommand {
    override val action = "flashlight"

    override fun execute(params: JSONObject, context: Context): String {
        if (!CommandUtils.hasPermission(context, Manifest.permission.CAMERA)) {
            return "I need Camera permission to control the flashlight. Please grant it and try again."
        }
        val state = params.optString("state", "toggle")
        // Only on, 1 and true, or off, 0 and false, are explicit. Any other value, including the
        // default "toggle", gives null and means toggle.
        val explicit = when (state.lowercase()) {
            "on", "1", "true" -> true
            "off", "0", "false" -> false
            else -> null
        }

        return try {
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val camId = cm.cameraIdList.firstOrNull {
                cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            } ?: return "This device has no flashlight."

            val newState = explicit ?: !FlashState.on
            cm.setTorchMode(camId, newState)
            FlashState.on = newState
            if (newState) "Flashlight turned on." else "Flashlight turned off."
        } catch (e: Exception) {
            "Could not control the flashlight: ${e.message}"
        }
    }

    /**
     * Process-wide memory of the torch state this command last set. It is updated only after
     * setTorchMode succeeds and is never read back from the hardware.
     */
    private object FlashState { var on = false }
}
