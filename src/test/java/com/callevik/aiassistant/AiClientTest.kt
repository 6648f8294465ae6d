/*
 * Exercises AiClient against a local MockWebServer. Each test queues a canned chat response, sends
 * a message and waits on a latch for the callback's Result. It then checks the parsed AiResult or
 * the JSON request the server received. The tests cover request shape and reply parsing from
 * fences, bare prose and embedded objects. They also cover error messages taken from failed
 * responses, the static JSON extractor and how the system prompt is built from name, tone and
 * custom instructions.
 */
package com.callevik.aiassistant

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiClientTest {

    /**
     * The server is started during construction so its URL exists when the client below is built;
     * JUnit makes a new instance, and so a new server, for each test.
     */
    private val server = MockWebServer().apply { start() }
    /**
     * The extra "/" gives the base URL a doubled trailing slash, yet the first test expects the
     * request path to be exactly /api/chat.php.
     */
    private val client = AiClient(server.url("/").toString() + "/", "KEY", "dev-1", "some/model", "Jarvis", "minimal", "  Speak Urdu  ")

    /**
     * sendMessage answers through a callback. The latch waits up to five seconds and fails the
     * test on timeout. result is read only after countDown, so it is set by then.
     */
    private fun ask(text: String = "hi", extra: String = ""): Result<AiResult> {
        var result: Result<AiResult>? = null
        val done = CountDownLatch(1)
        client.sendMessage(text, extra) { result = it; done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        return result!!
    }

    /**
     * Queues one reply with the given assistant content and returns the parsed result, throwing if
     * the client reported failure.
     */
    private fun answer(content: String): AiResult {
        server.enqueue(chatAnswer(content))
        return ask().getOrThrow()
    }

    @Test
    fun requestCarriesKeyDeviceModelAndTheMessagesInOrder() {
        server.enqueue(chatAnswer("""{"action":"time"}"""))
        ask("what time is it", "Recent WhatsApp messages: none")
        val request = server.takeRequest()
        assertEquals("/api/chat.php", request.path)
        val body = JSONObject(request.body.readUtf8())
        assertEquals("KEY dev-1 some/model", "${body.getString("key_code")} ${body.getString("device_id")} ${body.getString("model")}")
        val messages = body.getJSONArray("messages")
        // With extra context the messages are the system prompt, a system message holding that
        // context, then the user text. In the second call the blank extra " " adds no context
        // message, which leaves two.
        assertEquals(listOf("system", "system", "user"), (0 until 3).map { messages.getJSONObject(it).getString("role") })
        assertEquals("Recent WhatsApp messages: none", messages.getJSONObject(1).getString("content"))
        assertEquals("what time is it", messages.getJSONObject(2).getString("content"))
        server.enqueue(chatAnswer("""{"action":"time"}"""))
        ask("again", " ")
        assertEquals(2, JSONObject(server.takeRequest().body.readUtf8()).getJSONArray("messages").length())
    }

    @Test
    fun repliesAreParsedFromFencesProseAndEmbeddedObjects() {
        // Expected parsing: a fenced json block yields its object. Prose with no object becomes a
        // chat action whose reply is the whole text. An embedded object is found even when one of
        // its strings contains "}". A blank action falls back to chat.
        assertEquals("time", answer("```json\n{\"action\":\"time\"}\n```").action)
        answer("Okay, done.").let {
            assertEquals("chat", it.action)
            assertEquals("Okay, done.", it.data.getString("reply"))
        }
        answer("Sure! {\"action\":\"battery\",\"note\":\"a } b\"} done").let {
            assertEquals("battery", it.action)
            assertEquals("a } b", it.data.getString("note"))
        }
        assertEquals("chat", answer("""{"action":" ","reply":"blank action"}""").action)
    }

    @Test
    fun failuresCarryTheServersMessage() {
        // An empty choices array is a failure even under status 200. For error statuses the
        // message field is used, an empty message falls back to the error field, and a non-JSON
        // body gives "Server error" plus the code.
        server.enqueue(MockResponse().setBody("""{"choices":[]}"""))
        assertTrue(ask().isFailure)
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"message":"Key expired"}"""))
        assertEquals("Key expired", ask().exceptionOrNull()!!.message)
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"message":"","error":"boom"}"""))
        assertEquals("boom", ask().exceptionOrNull()!!.message)
        server.enqueue(MockResponse().setResponseCode(502).setBody("<html>bad gateway</html>"))
        assertEquals("Server error 502", ask().exceptionOrNull()!!.message)
        // After shutdown the connection itself fails, and that must still reach the callback as a
        // failure.
        server.shutdown()
        assertTrue(ask().isFailure)
    }

    @Test
    fun extractJsonTakesOnlyTheFirstBalancedActionObject() {
        // A brace inside a quoted string, even next to an escaped quote, must not close the
        // object, as the "say \"}\" now" case shows.
        assertEquals("""{"action":"time"}""", AiClient.extractJson("""Sure! {"action":"time"} done"""))
        assertEquals("""{"action":"chat","reply":"say \"}\" now"}""",
            AiClient.extractJson("""x {"action":"chat","reply":"say \"}\" now"} y"""))
        // Only the first balanced object is considered. It has no action key, so the result is
        // null even though a later object has one. An unclosed object and plain text also give
        // null.
        assertNull(AiClient.extractJson("""{"note":1} then {"action":"time"}"""))
        assertNull(AiClient.extractJson("""{"action":"time" """))
        assertNull(AiClient.extractJson("no json here"))
    }

    @Test
    fun systemPromptCarriesNameToneAndCustomInstructions() {
        // "FORMAL" still selects the formal tone, so tone matching ignores case. Custom
        // instructions are trimmed and appended last. An empty tone gives the warm tone, and blank
        // instructions add no extra section.
        val prompt = AiClient.buildSystemPrompt("Jarvis", "FORMAL", "  Speak Urdu  ")
        assertTrue(prompt.contains("You are Jarvis, a JARVIS-like personal phone assistant"))
        assertTrue(prompt.contains("Tone: formal and professional."))
        assertTrue(prompt.endsWith("Extra instructions from the user (follow these): Speak Urdu"))
        val plain = AiClient.buildSystemPrompt("Charlie", "", " ")
        assertTrue(plain.contains("Tone: warm and friendly"))
        assertFalse(plain.contains("Extra instructions"))
    }
}
