/*
 * Exercises the hotword service under Robolectric by building and starting the service, then
 * acting as the speech engine: each test fires results or errors on the most recent shadow
 * recognizer. Between steps, the test advances the paused main looper by hand so that posted
 * restarts can run. The assertions read the foreground notification, the next started activity,
 * the latest toast, self-stop and preferences. Tests that need listening call micReady and, where
 * a server is involved, activated before start, because the service checks the mic and recognizer
 * when it starts.
 */
package com.callevik.aiassistant

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HotwordServiceTest {

    /**
     * The first command uses startId 1, and send() reuses the same controller with startId 2, so
     * the running service gets a second command that carries only an action.
     */
    private fun start(): ServiceController<HotwordService> =
        Robolectric.buildService(HotwordService::class.java, Intent(app, HotwordService::class.java)).create().startCommand(0, 1)

    private fun ServiceController<HotwordService>.send(action: String) =
        withIntent(Intent(app, HotwordService::class.java).setAction(action)).startCommand(0, 2)

    /**
     * Reads the most recently created recognizer on each call, so a recognizer built later by the
     * service is the one inspected.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    /**
     * Advances the main looper's clock so that delayed posts, such as the next listening turn,
     * fire without real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun listensUntilHeyCharlieThenOpensTheVoiceScreenWhichGreets() {
        micReady()
        activated(server().url("/").toString())
        val service = start().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.hotword_listening), shadowOf(notification).contentText)
        assertEquals(app.getString(R.string.hotword_stop), notification.actions.single().title)

        val firstTurn = recognizer().lastRecognizerIntent
        recognizer().triggerOnResults(heard("what a nice day"))
        // A new recognizer intent after the idle shows that the service started another listening
        // turn once a phrase without the wake word ended.
        idle(500)
        assertNull(shadowOf(app).nextStartedActivity)
        assertNotSame(firstTurn, recognizer().lastRecognizerIntent)

        // The wake phrase is only the second alternative in the results, so the service must look
        // past the first candidate.
        recognizer().triggerOnResults(heard("okay", "hey Charlie"))
        val wake = shadowOf(app).nextStartedActivity
        assertEquals(VoiceActivity::class.java.name, wake.component!!.className)
        assertTrue(wake.getBooleanExtra(VoiceActivity.EXTRA_WAKE, false))
        val voice = openVoice(wake)
        assertTrue(voice.status().startsWith("Yes boss? This is Charlie"))
    }

    @Test
    fun pauseStopsListeningAndResumeListensAgain() {
        micReady()
        val controller = start()
        controller.send(HotwordService.ACTION_PAUSE)
        val paused = recognizer().lastRecognizerIntent
        // While paused, an error must not start another turn: after 2000 ms of looper time the
        // last intent is still the one from before the error.
        recognizer().triggerOnError(android.speech.SpeechRecognizer.ERROR_CLIENT)
        idle(2000)
        assertSame(paused, recognizer().lastRecognizerIntent)
        controller.send(HotwordService.ACTION_RESUME)
        assertNotSame(paused, recognizer().lastRecognizerIntent)
    }

    @Test
    fun stopActionInTheNotificationEndsTheService() {
        micReady()
        Prefs(app).hotwordEnabled = true
        val controller = start()
        // Unpacks the notification's Stop action to the intent its PendingIntent wraps and
        // delivers it as a third command, as a tap would.
        val stop = shadowOf(shadowOf(controller.get()).lastForegroundNotification.actions.single().actionIntent).savedIntent
        controller.withIntent(stop).startCommand(0, 3)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertFalse(Prefs(app).hotwordEnabled)
    }

    @Test
    fun withoutTheMicOrARecognizerItSaysSoAndStops() {
        // No micReady here, so the mic permission is missing; the second start grants it but still
        // registers no recognizer, giving the other message.
        val noMic = start().get()
        assertEquals(app.getString(R.string.hotword_no_mic), ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(noMic).isStoppedBySelf)
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val noRecognizer = start().get()
        assertEquals(app.getString(R.string.hotword_no_recognizer), ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(noRecognizer).isStoppedBySelf)
    }
}
