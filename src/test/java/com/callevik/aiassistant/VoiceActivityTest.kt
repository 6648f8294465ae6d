package com.callevik.aiassistant

import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.time.Duration
import java.util.Locale
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VoiceActivityTest {

    private fun VoiceActivity.tapOrb() = findViewById<CharlieView>(R.id.charlieView)!!.performClick()
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    @Test
    fun voiceTurnRunsTheAnsweredActionSpeaksItInTheChosenLanguageAndListensAgain() {
        val server = server(chatAnswer("""{"action":"chat","reply":"Salam boss"}"""))
        activated(server.url("/").toString()).voiceLocale = "ur"
        micReady()
        val activity = openVoice()
        val tts = ttsReady()
        activity.tapOrb()
        assertEquals("ur-PK", recognizer().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        val firstTurn = recognizer().lastRecognizerIntent
        recognizer().triggerOnResults(heard("say salam"))

        waitUntil { tts.lastSpokenText != null }
        assertEquals("Salam boss", tts.lastSpokenText)
        assertEquals(Locale.forLanguageTag("ur"), tts.currentLanguage)
        // Spoken to the end: the next turn listens by itself.
        assertEquals(activity.getString(R.string.voice_listening), activity.status())
        assertTrue(firstTurn !== recognizer().lastRecognizerIntent)
        val sent = JSONObject(server.bodies("/api/chat.php").single())
        assertEquals("TEST-KEY", sent.getString("key_code"))
        assertEquals("say salam", sent.getJSONArray("messages").getJSONObject(1).getString("content"))
    }

    @Test
    fun replyIsShownButNotSpokenWhenSpeakRepliesIsOff() {
        val server = server(chatAnswer("""{"action":"chat","reply":"Quiet answer"}"""))
        activated(server.url("/").toString()).speakReplies = false
        micReady()
        val activity = openVoice()
        val tts = ttsReady()
        activity.say("hello")
        waitUntil { activity.status() == "Quiet answer" }
        assertNull(tts.lastSpokenText)
    }

    @Test
    fun tapWhileListeningEndsTheSessionAndHandsTheMicBackToTheHotword() {
        activated(server().url("/").toString()).hotwordEnabled = true
        micReady()
        val activity = openVoice()
        activity.tapOrb()
        activity.tapOrb()
        assertEquals(activity.getString(R.string.voice_tap_hint), activity.status())
        val actions = generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()
        assertTrue(actions.toString(), actions.containsAll(listOf(
            "com.callevik.aiassistant.PAUSE_HOTWORD", "com.callevik.aiassistant.RESUME_HOTWORD")))
    }

    @Test
    fun recognizerErrorsGiveTheirMessagesAndABusyMicIsRetriedTwice() {
        activated(server().url("/").toString())
        micReady()
        val activity = openVoice()
        activity.tapOrb()
        recognizer().triggerOnError(SpeechRecognizer.ERROR_AUDIO)
        assertEquals("Audio error (code 3) - mic may be in use", ShadowToast.getTextOfLatestToast())

        activity.tapOrb()
        val looper = shadowOf(Looper.getMainLooper())
        repeat(2) {
            recognizer().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
            looper.idleFor(Duration.ofMillis(1500))
            assertEquals(activity.getString(R.string.voice_listening), activity.status())
        }
        recognizer().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
        assertEquals("Mic busy (code 8) — tap to try again.", ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.voice_tap_hint), activity.status())
    }

    @Test
    fun listeningTimesOutAfter15SecondsAndListensAgainOnlyInTheForeground() {
        activated(server().url("/").toString()).hotwordEnabled = true
        micReady()
        val controller = Robolectric.buildActivity(VoiceActivity::class.java).setup()
        val activity = controller.get()
        activity.tapOrb()
        val firstTurn = recognizer().lastRecognizerIntent
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        val secondTurn = recognizer().lastRecognizerIntent
        assertTrue(firstTurn !== secondTurn)
        // Left for settings: the timeout settles to idle and hands the mic back to the hotword.
        controller.pause()
        while (shadowOf(app).nextStartedService != null) Unit
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertTrue(secondTurn === recognizer().lastRecognizerIntent)
        assertEquals(activity.getString(R.string.voice_tap_hint), activity.status())
        assertEquals("com.callevik.aiassistant.RESUME_HOTWORD", shadowOf(app).nextStartedService?.action)
        // The engine's late client error after the cancel is not reported.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_CLIENT)
        assertNull(ShadowToast.getLatestToast())
        // Nor does a silent turn that ends in the background listen again.
        controller.resume()
        activity.tapOrb()
        val thirdTurn = recognizer().lastRecognizerIntent
        controller.pause()
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(thirdTurn === recognizer().lastRecognizerIntent)
    }

    @Test
    fun refusedKeyOnResumeSendsTheUserBackToActivation() {
        val server = server(validate = MockResponse().setResponseCode(403).setBody("""{"ok":false,"message":"Key disabled"}"""))
        activated(server.url("/").toString())
        val activity = openVoice()
        waitUntil { activity.isFinishing }
        assertEquals(ActivationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(Prefs(app).activated)
    }

    @Test
    fun networkErrorOnResumeKeepsTheUserIn() {
        val server = server()
        activated(server.url("/").toString())
        val activity = openVoice()
        server.bodies("/api/validate.php")
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertTrue(Prefs(app).activated)
    }

    @Test
    fun activationErrorFromTheBrainSendsTheUserBackToActivation() {
        val server = server(MockResponse().setResponseCode(403).setBody("""{"message":"Invalid activation key"}"""))
        activated(server.url("/").toString())
        micReady()
        val activity = openVoice()
        activity.say("hello there")
        waitUntil { activity.isFinishing }
        assertFalse(Prefs(app).activated)
    }

    @Test
    fun wakeGreetsWithTheAssistantsNameThenListens() {
        activated(server().url("/").toString()).assistantName = "Jarvis"
        micReady()
        val activity = openVoice(Intent(app, VoiceActivity::class.java).putExtra(VoiceActivity.EXTRA_WAKE, true))
        val tts = ttsReady()
        assertEquals("Yes boss? This is Jarvis, I'm listening…", tts.lastSpokenText)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800))
        assertEquals(activity.getString(R.string.voice_listening), activity.status())
    }

    @Test
    fun tapDuringTheWakeGreetingEndsTheSessionAndTheMicStaysClosed() {
        activated(server().url("/").toString())
        micReady()
        val activity = openVoice(Intent(app, VoiceActivity::class.java).putExtra(VoiceActivity.EXTRA_WAKE, true))
        activity.tapOrb()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800))
        assertEquals(activity.getString(R.string.voice_tap_hint), activity.status())
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }
}
