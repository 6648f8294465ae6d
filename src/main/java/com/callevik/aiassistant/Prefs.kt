/*
 * Exposes one app-private SharedPreferences file as typed read/write properties. Each getter reads
 * the file on every access and falls back to a default when the key is absent. Each setter opens
 * its own editor and calls apply(), so a new value is visible to later reads in the same process
 * at once, while the disk write happens in the background. The object keeps no copy of any value,
 * so separate Prefs instances always agree. A few accessors change values: model and serverUrl
 * replace certain stored values on read, and assistantName and autoReplyDelayMinutes adjust input
 * on write.
 */
package com.callevik.aiassistant

import android.content.Context
import android.content.SharedPreferences

/**
 * Centralized access to persisted preferences.
 */
class Prefs(context: Context) {

    private val sp: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns an empty string, never null, when nothing has been stored.
     */
    var apiKey: String
        get() = sp.getString(KEY_API_KEY, "") ?: ""
        set(value) = sp.edit().putString(KEY_API_KEY, value).apply()

    /**
     * Reading maps one exact stored slug to DEFAULT_MODEL: a stored "anthropic/claude-3.5-sonnet"
     * reads back as "openai/gpt-4o-mini". Any other stored slug is returned unchanged, and the
     * stored value itself is never rewritten. The setter accepts any string, not just
     * PRESET_MODELS.
     */
    var model: String
        get() = sp.getString(KEY_MODEL, DEFAULT_MODEL)
            ?.let { if (it == "anthropic/claude-3.5-sonnet") DEFAULT_MODEL else it }
            ?: DEFAULT_MODEL
        set(value) = sp.edit().putString(KEY_MODEL, value).apply()

    var hotwordEnabled: Boolean
        get() = sp.getBoolean(KEY_HOTWORD, false)
        set(value) = sp.edit().putBoolean(KEY_HOTWORD, value).apply()

    /**
     * Unlike the other toggles, this one defaults to true, so replies are spoken until it is
     * switched off.
     */
    var speakReplies: Boolean
        get() = sp.getBoolean(KEY_SPEAK, true)
        set(value) = sp.edit().putBoolean(KEY_SPEAK, value).apply()

    /** Optional user webhook. */
    var webhookUrl: String
        get() = sp.getString(KEY_WEBHOOK_URL, "") ?: ""
        set(value) = sp.edit().putString(KEY_WEBHOOK_URL, value).apply()

    var webhookToken: String
        get() = sp.getString(KEY_WEBHOOK_TOKEN, "") ?: ""
        set(value) = sp.edit().putString(KEY_WEBHOOK_TOKEN, value).apply()

    /** Daily briefing toggle and time of day. */
    var briefingEnabled: Boolean
        get() = sp.getBoolean(KEY_BRIEFING, false)
        set(value) = sp.edit().putBoolean(KEY_BRIEFING, value).apply()

    /**
     * Together with briefingMinute this gives a default time of 8:00. Neither setter checks the
     * range, so an hour outside 0–23 is stored as given.
     */
    var briefingHour: Int
        get() = sp.getInt(KEY_BRIEFING_HOUR, 8)
        set(value) = sp.edit().putInt(KEY_BRIEFING_HOUR, value).apply()

    var briefingMinute: Int
        get() = sp.getInt(KEY_BRIEFING_MIN, 0)
        set(value) = sp.edit().putInt(KEY_BRIEFING_MIN, value).apply()

    /**
     * The setter turns blank input into the default, so setting "   " stores "Charlie". The getter
     * only falls back when the key is missing.
     */
    var assistantName: String
        get() = sp.getString(KEY_ASSISTANT_NAME, DEFAULT_ASSISTANT_NAME) ?: DEFAULT_ASSISTANT_NAME
        set(value) = sp.edit().putString(KEY_ASSISTANT_NAME, value.ifBlank { DEFAULT_ASSISTANT_NAME }).apply()

    /**
     * The setter does not check the value against PERSONALITY_STYLES.
     */
    var personalityStyle: String
        get() = sp.getString(KEY_PERSONALITY_STYLE, DEFAULT_PERSONALITY_STYLE) ?: DEFAULT_PERSONALITY_STYLE
        set(value) = sp.edit().putString(KEY_PERSONALITY_STYLE, value).apply()

    var customInstructions: String
        get() = sp.getString(KEY_CUSTOM_INSTRUCTIONS, "") ?: ""
        set(value) = sp.edit().putString(KEY_CUSTOM_INSTRUCTIONS, value).apply()

    /**
     * The defaults are JSON text: an empty object here and an empty array for chat history.
     * Neither string is parsed or validated in this class.
     */
    var userRoutinesJson: String
        get() = sp.getString(KEY_USER_ROUTINES, "{}") ?: "{}"
        set(value) = sp.edit().putString(KEY_USER_ROUTINES, value).apply()

    var chatHistoryJson: String
        get() = sp.getString(KEY_CHAT_HISTORY, "[]") ?: "[]"
        set(value) = sp.edit().putString(KEY_CHAT_HISTORY, value).apply()

    /** Voice locale tag (e.g. "en"). */
    var voiceLocale: String
        get() = sp.getString(KEY_VOICE_LOCALE, DEFAULT_VOICE_LOCALE) ?: DEFAULT_VOICE_LOCALE
        set(value) = sp.edit().putString(KEY_VOICE_LOCALE, value).apply()

    // ── Activation ─────────────
    // A stored URL pointing at the retired host falls back to the default.
    var serverUrl: String
        get() {
            val saved = sp.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL
            // contains() is a substring test, so the host text anywhere in the URL, including its
            // path, selects the default. The stored value stays as it is.
            return if (saved.contains("retired-host.example")) DEFAULT_SERVER_URL else saved
        }
        set(value) = sp.edit().putString(KEY_SERVER_URL, value).apply()

    var activationKey: String
        get() = sp.getString(KEY_ACTIVATION_KEY, "") ?: ""
        set(value) = sp.edit().putString(KEY_ACTIVATION_KEY, value).apply()

    var activated: Boolean
        get() = sp.getBoolean(KEY_ACTIVATED, false)
        set(value) = sp.edit().putBoolean(KEY_ACTIVATED, value).apply()

    /**
     * One editor applies both changes together. The server URL and all other keys are kept.
     */
    fun clearActivation() {
        sp.edit()
            .remove(KEY_ACTIVATION_KEY)
            .putBoolean(KEY_ACTIVATED, false)
            .apply()
    }

    // ── Auto-reply ─────────────
    var autoReplyEnabled: Boolean
        get() = sp.getBoolean(KEY_AUTO_REPLY, false)
        set(value) = sp.edit().putBoolean(KEY_AUTO_REPLY, value).apply()

    /**
     * The setter clamps to 1–30 minutes: 0 is stored as 1, 45 as 30, and 10 as 10. The getter does
     * not clamp, and its default of 3 is already in range.
     */
    var autoReplyDelayMinutes: Int
        get() = sp.getInt(KEY_AUTO_REPLY_DELAY, 3)
        set(value) = sp.edit().putInt(KEY_AUTO_REPLY_DELAY, value.coerceIn(1, 30)).apply()

    companion object {
        private const val PREFS_NAME = "charlie_ai_prefs"
        private const val KEY_API_KEY = "api_key"
        private const val KEY_MODEL = "model"
        private const val KEY_HOTWORD = "hotword_enabled"
        private const val KEY_SPEAK = "speak_replies"
        private const val KEY_WEBHOOK_URL = "webhook_url"
        private const val KEY_WEBHOOK_TOKEN = "webhook_token"
        private const val KEY_BRIEFING = "briefing_enabled"
        private const val KEY_BRIEFING_HOUR = "briefing_hour"
        private const val KEY_BRIEFING_MIN = "briefing_minute"
        private const val KEY_ASSISTANT_NAME = "assistant_name"
        private const val KEY_PERSONALITY_STYLE = "personality_style"
        private const val KEY_CUSTOM_INSTRUCTIONS = "custom_instructions"
        private const val KEY_USER_ROUTINES = "user_routines_json"
        private const val KEY_CHAT_HISTORY = "chat_history_json"
        private const val KEY_VOICE_LOCALE = "voice_locale"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_ACTIVATION_KEY = "activation_key"
        private const val KEY_ACTIVATED = "activated"
        private const val KEY_AUTO_REPLY = "auto_reply_enabled"
        private const val KEY_AUTO_REPLY_DELAY = "auto_reply_delay_minutes"

        // This slug is also what the model getter substitutes for the remapped one, and it is the
        // first entry of PRESET_MODELS.
        const val DEFAULT_MODEL = "openai/gpt-4o-mini"
        const val DEFAULT_ASSISTANT_NAME = "Charlie"
        const val DEFAULT_PERSONALITY_STYLE = "friendly"
        const val DEFAULT_VOICE_LOCALE = "en"
        // Used both when no URL is stored and when a stored URL contains the host text checked in
        // serverUrl.
        const val DEFAULT_SERVER_URL = "https://assistant-server.example/"

        /** Preset model slugs. */
        val PRESET_MODELS = listOf(
            "openai/gpt-4o-mini",
            "openai/gpt-4o",
            "google/gemini-2.0-flash-001",
            "meta-llama/llama-3.1-70b-instruct",
            "meta-llama/llama-3.1-8b-instruct",
            "deepseek/deepseek-chat",
        )

        // Offered as a choice list only. The personalityStyle setter does not enforce it.
        val PERSONALITY_STYLES = listOf("formal", "friendly", "funny", "minimal")
    }
}
