/*
 * Runs the voice screen end to end against a mock chat server. A spoken question goes to the
 * server, the action in its answer is executed, and the reply is spoken through the shadowed
 * text-to-speech. The tests cover actions whose local data is sent back for a second answer, the
 * offline fallback when the server cannot be reached, and a smart-home command whose placeholder
 * is spoken before the hub's result.
 */
package com.callevik.aiassistant

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CharlieBrainTest {

    /**
     * Returns the content of the last message in a request, which is where a follow-up carries the
     * data the action gathered.
     */
    private fun lastUserMessage(body: String): String {
        val messages = JSONObject(body).getJSONArray("messages")
        return messages.getJSONObject(messages.length() - 1).getString("content")
    }

    @Test
    fun dataActionsGoBackToTheServerAndItsSecondAnswerIsDelivered() {
        // Each pair holds an action and a text its local result must contain. The server answers
        // each action first with that action and then with a chat reply naming it, so requests
        // alternate between question and data follow-up.
        val cases = listOf(
            "read_whatsapp" to "recent WhatsApp messages",
            "list_reminders" to "\"take medicine\"",
            "clipboard_read" to "\"secret note\"",
            "today_events" to "calendar events for today",
            "list_apps" to "- Charlie AI (com.callevik.aiassistant)")
        val answers = cases.flatMap { (action, _) ->
            listOf(chatAnswer("""{"action":"$action"}"""), chatAnswer("""{"action":"chat","reply":"About $action"}"""))
        }
        val server = server(*answers.toTypedArray())
        activated(server.url("/").toString())
        micReady()
        // Seeds the data the actions read: calendar permission, a pending reminder and a clipboard
        // note.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        ReminderManager.schedule(app, "take medicine", System.currentTimeMillis() + 3_600_000)
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("t", "secret note"))
        val voice = openVoice()
        val tts = ttsReady()
        voice.say("first question")
        for ((i, case) in cases.withIndex()) {
            // Spoken reply i is the second answer for case i. After it is spoken, feeding speech
            // results starts the next turn, but not after the last case.
            waitUntil { tts.spokenTextList.size > i }
            assertEquals("About ${case.first}", tts.spokenTextList[i])
            // The reply was spoken: the voice screen listens again for the next turn.
            if (i < cases.lastIndex) {
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("next question"))
            }
        }
        val sent = server.bodies("/api/chat.php")
        // Follow-ups sit at the odd indices 2*i+1; for example case 2, the clipboard, is checked
        // in request 5.
        cases.forEachIndexed { i, (_, data) ->
            assertTrue(sent[2 * i + 1], lastUserMessage(sent[2 * i + 1]).contains(data))
        }
    }

    @Test
    fun withoutTheServerTheOfflineParserRunsTheCommandLocally() {
        val down = server().apply { shutdown() }
        // Replies are not spoken here, so results are checked through the status line and toasts.
        activated(down.url("/").toString()).speakReplies = false
        micReady()
        val voice = openVoice()
        voice.say("what time is it")
        waitUntil { voice.status().startsWith("Offline mode — running a basic command locally. The time is ") }
        // Advances the main looper by two seconds of fake time so that delayed work from the first
        // command has run before the next utterance.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        voice.say("sing me a song")
        // A phrase the offline parser does not handle ends in an error toast, and the status
        // returns to the tap hint.
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Error: ") == true }
        assertEquals(voice.getString(R.string.voice_tap_hint), voice.status())
    }

    @Test
    fun smartHomeResultFromTheHubReachesTheVoiceScreenAfterThePlaceholder() {
        // A second server plays the hub; its one queued response has the default status 200, so
        // the command reports success.
        val hub = MockWebServer().apply { enqueue(okhttp3.mockwebserver.MockResponse()); start() }
        val server = server(chatAnswer("""{"action":"smart_home","device":"lamp","state":"on"}"""))
        activated(server.url("/").toString()).apply { webhookUrl = hub.url("/hub").toString(); webhookToken = "tok" }
        micReady()
        val voice = openVoice()
        val tts = ttsReady()
        voice.say("turn on the lamp")
        // Two utterances are expected: the placeholder spoken while the hub call is pending, then
        // the hub's result.
        waitUntil { tts.spokenTextList.size == 2 }
        assertEquals(listOf("On it — talking to your smart home…", "Done — lamp turned on."), tts.spokenTextList)
        val posted = JSONObject(hub.takeRequest().body.readUtf8())
        // The hub's JSON body carries the device, the state and the configured webhook token.
        assertEquals("lamp on tok", "${posted.getString("device")} ${posted.getString("state")} ${posted.getString("token")}")
    }
}
