package com.callevik.aiassistant

import org.json.JSONObject

/**
 * Stateless singleton, so each parse call depends only on the text passed in and needs no setup.
 */
object OfflineParser {

    /**
     * Returns a JSONObject whose "action" key names the command, with "state", "mode", "level",
     * "name" or "app" added for some actions, or null when no rule matches; rules are tried top to
     * bottom and the first hit returns.
     */
    fun parse(text: String): JSONObject? {
        // Every later check is a lowercase substring test, so case and surrounding spaces never
        // matter, and a keyword also matches inside longer words.
        val t = text.lowercase().trim()
        // Empty or all-space input yields null before any rule runs.
        if (t.isEmpty()) return null

        // ── Time / Date ──
        if (t.contains("time") || t.contains("baj rahe") || t.contains("baje hain") || t.contains("kitne baje"))
            // Checked first, so any text containing "time" becomes a time request even if it also
            // names another command.
            return JSONObject().put("action", "time")

        if (t.contains("date") || t.contains("tarikh") || t.contains("tareekh"))
            return JSONObject().put("action", "date")

        // ── Battery ──
        if (t.contains("battery"))
            return JSONObject().put("action", "battery")

        // ── Flashlight ──
        if (t.contains("torch") || t.contains("flashlight") || t.contains("light")) {
            // State defaults to "on"; only an off-word flips it, so "torch band karo" gives "off"
            // and "torch" alone gives "on".
            val state = if (t.contains("off") || t.contains("band") || t.contains("bujha")) "off" else "on"
            return JSONObject().put("action", "flashlight").put("state", state)
        }

        // ── Silent mode ──
        if (t.contains("silent") || t.contains("khamosh") || (t.contains("mute") && !t.contains("unmute")))
            // Silent is checked before the volume rules, so it wins whenever its words appear
            // ("unmute" is not one of them).
            return JSONObject().put("action", "volume").put("mode", "silent")

        // ── Unmute ──
        if ((t.contains("volume") || t.contains("awaz")) && (t.contains("normal") || t.contains("unmute") || t.contains("on karo")))
            // Reached only when the silent rule above did not fire, so "unmute volume" lands here
            // as "normal".
            return JSONObject().put("action", "volume").put("mode", "normal")

        // ── Volume up ──
        if ((t.contains("volume") || t.contains("awaz")) && (t.contains("up") || t.contains("bharhao") || t.contains("zyada") || t.contains("tez")))
            // The "up" test is a plain substring test, so any volume phrase containing those
            // letters counts as raising it.
            return JSONObject().put("action", "volume_up")

        // ── Volume down ──
        if ((t.contains("volume") || t.contains("awaz")) && (t.contains("down") || t.contains("kam") || t.contains("kam karo") || t.contains("ahista")))
            // Only reached when neither the normal nor the up words matched, so "awaz kam" gives
            // volume_down.
            return JSONObject().put("action", "volume_down")

        // ── WiFi ──
        if (t.contains("wifi") || t.contains("wi-fi") || t.contains("wlan")) {
            val state = if (t.contains("off") || t.contains("band") || t.contains("disable")) "off" else "on"
            return JSONObject().put("action", "wifi").put("state", state)
        }

        // ── Bluetooth ──
        if (t.contains("bluetooth")) {
            val state = if (t.contains("off") || t.contains("band") || t.contains("disable")) "off" else "on"
            return JSONObject().put("action", "bluetooth").put("state", state)
        }

        // ── Brightness ──
        if (t.contains("brightness") || t.contains("roshni")) {
            // Branch order decides ties: up-words beat down-words, which beat full/max. "roshni
            // kam" gives brightness_down, "brightness max" gives level 100, and "brightness" alone
            // falls to brightness_up.
            return when {
                t.contains("up") || t.contains("zyada") || t.contains("bharhao") -> JSONObject().put("action", "brightness_up")
                t.contains("down") || t.contains("kam") -> JSONObject().put("action", "brightness_down")
                t.contains("full") || t.contains("max") -> JSONObject().put("action", "brightness").put("level", 100)
                else -> JSONObject().put("action", "brightness_up")
            }
        }

        // ── DND ──
        if (t.contains("do not disturb") || t.contains("dnd") || t.contains("disturb mat")) {
            val state = if (t.contains("off") || t.contains("band")) "off" else "on"
            return JSONObject().put("action", "dnd").put("state", state)
        }

        // ── Screenshot ──
        if (t.contains("screenshot") || t.contains("screen shot") || t.contains("screen capture"))
            return JSONObject().put("action", "screenshot")

        // ── Alarm ──
        if (t.contains("alarm") && (t.contains("set") || t.contains("lagao") || t.contains("laga")))
            return JSONObject().put("action", "set_alarm")

        // ── Hotword commands ──
        if ((t.contains("charlie") || t.contains("jarvis")) && (t.contains("off") || t.contains("band") || t.contains("stop") || t.contains("khamosh")))
            return JSONObject().put("action", "hotword").put("state", "off")
        // Runs after the off rule, so text with both an off-word and "on" resolves to "off".
        if ((t.contains("charlie") || t.contains("jarvis")) && (t.contains("on") || t.contains("start") || t.contains("shuru")))
            return JSONObject().put("action", "hotword").put("state", "on")

        // ── Listening commands ──
        if (t.contains("stop listening") || t.contains("sunna band"))
            return JSONObject().put("action", "hotword").put("state", "off")
        if (t.contains("start listening") || t.contains("sunna shuru"))
            return JSONObject().put("action", "hotword").put("state", "on")

        // ── Call contacts ──
        if (t.contains("call")) {
            // Takes every word that is not a stop word as the contact name: "call ali ko" gives
            // "Ali".
            val name = extractName(t, listOf("call", "ko", "karo", "kar", "please", "koo"))
            // If nothing survives filtering, for example plain "call", no call action is built and
            // parsing continues to the app rules.
            if (!name.isNullOrBlank()) {
                return JSONObject().put("action", "call_contact").put("name", name)
            }
        }

        // ── Open apps ──
        val app = matchApp(t)
        if (app != null && (t.contains("open") || t.contains("khol") || t.contains("chalao") || t.contains("start"))) {
            return JSONObject().put("action", "open_app").put("app", app)
        }

        // Null means no offline rule matched the text.
        return null
    }

    /**
     * First matching branch wins and tests are substrings, so "fb" or "insta" anywhere in the text
     * select their app, and earlier entries shadow later ones.
     */
    private fun matchApp(t: String): String? = when {
        t.contains("youtube") || t.contains("you tube") -> "youtube"
        t.contains("whatsapp") -> "whatsapp"
        t.contains("chrome") || t.contains("browser") -> "chrome"
        t.contains("camera") -> "camera"
        t.contains("gallery") || t.contains("photos") -> "gallery"
        t.contains("gmail") || t.contains("email") -> "gmail"
        t.contains("maps") -> "maps"
        t.contains("clock") || t.contains("ghari") -> "clock"
        t.contains("calculator") -> "calculator"
        t.contains("play store") || t.contains("playstore") -> "play store"
        t.contains("settings") -> "settings"
        t.contains("facebook") || t.contains("fb") -> "facebook"
        t.contains("instagram") || t.contains("insta") -> "instagram"
        t.contains("tiktok") || t.contains("tik tok") -> "tiktok"
        t.contains("spotify") -> "spotify"
        t.contains("telegram") -> "telegram"
        t.contains("snapchat") -> "snapchat"
        t.contains("twitter") || t.contains("x app") -> "twitter"
        t.contains("netflix") -> "netflix"
        t.contains("daraz") -> "daraz"
        t.contains("jazzcash") || t.contains("jazz cash") -> "jazzcash"
        t.contains("easypaisa") || t.contains("easy paisa") -> "easypaisa"
        t.contains("notes") || t.contains("notepad") -> "notes"
        t.contains("contacts") || t.contains("rabta") -> "contacts"
        t.contains("messages") || t.contains("sms app") -> "messages"
        t.contains("phone") || t.contains("dialer") -> "phone"
        t.contains("files") || t.contains("file manager") -> "files"
        else -> null
    }

    private fun extractName(t: String, stopWords: List<String>): String? {
        // Splits on any run of whitespace and drops tokens equal to a stop word; a stop word
        // inside a longer token is kept.
        val words = t.split("\\s+".toRegex()).filter { it.isNotBlank() && it !in stopWords }
        // Capitalises the first letter of each remaining word, e.g. "call ahmed khan karo" gives
        // "Ahmed Khan"; returns null when every word was a stop word.
        return if (words.isNotEmpty()) words.joinToString(" ").split(" ").joinToString(" ") {
            it.replaceFirstChar { c -> c.uppercaseChar() }
        } else null
    }
}
