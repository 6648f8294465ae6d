package com.callevik.aiassistant

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Speaks replies and greetings in the chosen voice language. One engine per application; onDone
 * runs (on the engine's thread) when the utterance ends, and not after stop().
 */
object TtsHelper {

    private var tts: TextToSpeech? = null
    private var appContext: Context? = null
    /** null while the engine starts, then whether it started. */
    @Volatile private var ready: Boolean? = null
    /** What was asked for while the engine was starting. */
    private var pending: Pair<String, (() -> Unit)?>? = null
    private val onDoneById = ConcurrentHashMap<String, () -> Unit>()

    fun init(context: Context) {
        val app = context.applicationContext
        if (tts != null && app === appContext) return
        tts?.shutdown()
        appContext = app
        ready = null
        onDoneById.clear()
        tts = TextToSpeech(app) { status ->
            ready = status == TextToSpeech.SUCCESS
            pending?.let { (text, onDone) ->
                pending = null
                speak(text, onDone)
            }
        }.apply {
            setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) = finished(utteranceId)
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) = finished(utteranceId)
            })
        }
    }

    fun speak(text: String, onDone: (() -> Unit)? = null) {
        val engine = tts
        if (engine != null && ready == null) {
            pending = text to onDone
            return
        }
        // No speech engine: the conversation goes on silently.
        if (engine == null || ready != true) {
            onDone?.invoke()
            return
        }
        appContext?.let { engine.language = VoiceLocales.ttsLocale(Prefs(it).voiceLocale) }
        val id = UUID.randomUUID().toString()
        onDone?.let { onDoneById[id] = it }
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
    }

    fun stop() {
        pending = null
        onDoneById.clear()
        tts?.stop()
    }

    private fun finished(utteranceId: String?) {
        utteranceId?.let { onDoneById.remove(it) }?.invoke()
    }
}
