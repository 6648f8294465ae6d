package com.callevik.aiassistant.commands

import android.content.Context
import android.media.AudioManager

import org.json.JSONObject

class VolumeCommand : JarvisCommand {
    override val action = "volume"
    override fun execute(params: JSONObject, context: Context): String {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val mode = params.optString("mode", "").lowercase()
        // A mode wins: when one is given, "level" is ignored.
        if (mode.isNotBlank()) {
            when (mode) {
                "silent" -> am.ringerMode = AudioManager.RINGER_MODE_SILENT
                "vibrate" -> am.ringerMode = AudioManager.RINGER_MODE_VIBRATE
                "normal", "ring" -> am.ringerMode = AudioManager.RINGER_MODE_NORMAL
                else -> return "Unknown volume mode. Use silent, vibrate or normal."
            }
            return "Volume mode set to $mode."
        }
        // The has() check matters: optInt's -1 fallback clamps to 0, so a missing level would
        // mute.
        if (params.has("level")) {
            val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Non-numeric levels fall back to -1 and become 0; e.g. 40 with max 15 becomes 15.
            val level = params.optInt("level", -1).coerceIn(0, max)
            // Flags 0 shows no volume UI.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0)
            return "Volume set to $level of $max."
        }
        return "Please tell me a volume level or a mode (silent, vibrate, normal)."
    }
}
