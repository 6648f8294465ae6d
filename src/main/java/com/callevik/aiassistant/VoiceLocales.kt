package com.callevik.aiassistant

import java.util.Locale

/**
 * Languages Charlie can listen and speak in. SpeechRecognizer is pointed at the matching
 * BCP-47 tag; TTS speaks the reply in the same language.
 */
object VoiceLocales {
    /**
     * tag is a bare language code. labelFor and recognizerLocale both key on it, so each tag must
     * appear only once here.
     */
    data class VoiceLocale(val tag: String, val label: String)

    val ALL = listOf(
        VoiceLocale("en", "English"),
        VoiceLocale("ur", "Urdu (اردو)"),
        VoiceLocale("hi", "Hindi (हिन्दी)"),
        VoiceLocale("ar", "Arabic (العربية)"),
        VoiceLocale("fa", "Persian (فارسی)"),
        VoiceLocale("pa", "Punjabi (پنجابی)"),
        VoiceLocale("bn", "Bengali (বাংলা)"),
        VoiceLocale("ta", "Tamil (தமிழ்)"),
        VoiceLocale("tr", "Turkish (Türkçe)"),
        VoiceLocale("fr", "French (Français)"),
        VoiceLocale("de", "German (Deutsch)"),
        VoiceLocale("es", "Spanish (Español)"),
        VoiceLocale("it", "Italian (Italiano)"),
        VoiceLocale("pt", "Portuguese (Português)"),
        VoiceLocale("ru", "Russian (Русский)"),
        VoiceLocale("zh", "Chinese (中文)"),
        VoiceLocale("ja", "Japanese (日本語)"),
        VoiceLocale("ko", "Korean (한국어)"),
        VoiceLocale("id", "Indonesian"),
        VoiceLocale("ms", "Malay"),
        VoiceLocale("nl", "Dutch (Nederlands)")
    )

    /**
     * An unknown tag falls back to itself, so a caller always gets a displayable string. For
     * example, "sv" yields "sv".
     */
    fun labelFor(tag: String): String = ALL.find { it.tag == tag }?.label ?: tag

    /** Locale string for the speech recognizer. */
    fun recognizerLocale(tag: String): String = when (tag) {
        "ur" -> "ur-PK"
        "hi" -> "hi-IN"
        "ar" -> "ar-SA"
        "fa" -> "fa-IR"
        "pa" -> "pa-PK"
        "bn" -> "bn-BD"
        "ta" -> "ta-IN"
        "zh" -> "zh-CN"
        else -> tag
    }

    /** Locale for text-to-speech output. */
    fun ttsLocale(tag: String): Locale = Locale.forLanguageTag(tag)
}
