package com.callevik.aiassistant

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.concurrent.TimeUnit

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [done] holds (background threads answer meanwhile). */
fun waitUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Sets the app behind the licence check, as after an activation, against [serverUrl]. */
fun activated(serverUrl: String) = Prefs(app).apply {
    this.serverUrl = serverUrl
    activationKey = "TEST-KEY"
    activated = true
}

/** Chat answer in the shape the server sends: the model's content. */
fun chatAnswer(content: String): MockResponse = MockResponse().setBody(
    JSONObject().put("choices", JSONArray().put(JSONObject().put("message",
        JSONObject().put("role", "assistant").put("content", content)))).toString()
)

/**
 * A local test double of the server: validate.php fails as a network error does (so the user
 * stays in; no test makes the check pass), chat.php answers with [chat] in order.
 */
fun server(vararg chat: MockResponse, validate: MockResponse = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)): MockWebServer {
    val queue = ArrayDeque(chat.toList())
    return MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/validate.php" -> validate
                "/api/chat.php" -> queue.removeFirstOrNull() ?: MockResponse().setResponseCode(500)
                else -> MockResponse().setResponseCode(404)
            }
        }
        start()
    }
}

/** A speech recognizer on the device and the microphone permission granted. */
fun micReady() {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val info = ResolveInfo().apply {
        serviceInfo = ServiceInfo().apply { packageName = "com.example.speech"; name = "Recognizer" }
    }
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), info)
}

fun heard(vararg words: String) = Bundle().apply {
    putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*words))
}

/** The speech engine has started (the platform calls onInit). */
fun ttsReady(): ShadowTextToSpeech {
    val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
    shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    return shadowOf(tts)
}

/** Bodies of the requests the server got on [path], in order. */
fun MockWebServer.bodies(path: String): List<String> {
    val out = mutableListOf<String>()
    while (true) {
        val r = takeRequest(200, TimeUnit.MILLISECONDS) ?: return out
        if (r.path == path) out += r.body.readUtf8()
    }
}

/** A content provider serving fixed rows, for the contacts and calendar providers. */
class FakeProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: emptyArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row[it] }) } }
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        var rows: List<Map<String, Any?>> = emptyList()

        fun serve(authority: String, vararg rows: Map<String, Any?>) {
            this.rows = rows.toList()
            Robolectric.setupContentProvider(FakeProvider::class.java, authority)
        }
    }
}

fun openVoice(intent: Intent = Intent(app, VoiceActivity::class.java)): VoiceActivity =
    Robolectric.buildActivity(VoiceActivity::class.java, intent).setup().get()

fun VoiceActivity.status() = findViewById<android.widget.TextView>(R.id.statusText)!!.text.toString()

/** One voice turn: tap the orb, and the recognizer hears [words]. */
fun VoiceActivity.say(words: String) {
    findViewById<CharlieView>(R.id.charlieView)!!.performClick()
    shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard(words))
}
