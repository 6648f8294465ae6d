package com.callevik.aiassistant

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.callevik.aiassistant.commands.CommandRegistry
import com.callevik.aiassistant.databinding.ActivityVoiceBinding
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The single screen: the Charlie hologram + a tiny status line.
 *
 * Conversation is multi-turn AND hands-free:
 *  - Tap the orb to start the session and turn continuous mode ON.
 *  - Charlie speaks the reply, then starts listening again by itself
 *    (no tapping) for a back-and-forth conversation.
 *  - Tap the orb again to end the session (turns continuous mode OFF).
 *
 * The animated orb reflects the assistant state: idle, listening (reacts
 * to voice loudness), speaking.
 */
class VoiceActivity : AppCompatActivity(), CharlieBrain.Listener, CommandRegistry.ResultCallback {

    private lateinit var binding: ActivityVoiceBinding
    private lateinit var brain: CharlieBrain
    private var speechRecognizer: SpeechRecognizer? = null
    private var isListening = false
    private var idleRunnable: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())

    // Conversation flow: after each spoken reply we keep listening by default
    // (back-and-forth). Cleared when the user taps the orb to stop the session.
    private var continuousMode = true

    // Consecutive no-match / no-speech errors. Used to break the auto-restart
    // loop after a few failures in a row.
    private var consecutiveNoMatchErrors = 0

    // How many times we've retried after ERROR_RECOGNIZER_BUSY. If it keeps
    // failing we give up with a clear message instead of looping forever.
    private var busyRetries = 0

    // True while Charlie (this screen) is in the foreground.
    private var resumed = false

    // Hands-free listening timeout. If Charlie is still listening when it fires,
    // the recognizer is cancelled and the session either restarts (continuous
    // mode) or settles to idle.
    private val listeningTimeoutRunnable = Runnable {
        // Both flags are rechecked because clearing timeoutArmed (as stopListening does) is the
        // only thing that neutralises an already-posted watchdog. The runnable is never removed
        // there, so without this check it would still fire later.
        if (isListening && timeoutArmed && !isFinishing && !isDestroyed) {
            timeoutArmed = false
            // Must be set before cancel(), because the stale ERROR_CLIENT callback can arrive
            // right after it.
            expectClientError = true   // swallow the engine's own late client-error callback
            try { speechRecognizer?.cancel() } catch (_: Exception) {}
            isListening = false
            try { binding.charlieView.amplitude = 0f } catch (_: Exception) {}
            if (continuousMode && resumed) {
                // A timeout restart does not touch consecutiveNoMatchErrors, so in continuous mode
                // a silent room keeps re-listening every 15 s with no limit while Charlie is in
                // the foreground.
                startListening()
            } else {
                try { setState(CharlieView.State.IDLE, getString(R.string.voice_tap_hint)) } catch (_: Exception) {}
                resumeHotwordService()  // mic free again -> re-enable "Hey Charlie"
            }
        }
    }
    private var timeoutArmed = false

    // After the timeout cancels the recognizer, the engine may fire a stale
    // onError(5 CLIENT). Swallow exactly that one callback so it isn't
    // reported as a real mic failure.
    private var expectClientError = false

    // Debounced beep-unmute.
    private val unmuteRunnable = Runnable { unmuteBeepStreams() }

    /**
     * registerForActivityResult must run before the activity is started, which is why these
     * launchers are property initializers.
     */
    private val audioPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startListening() else toast("Microphone permission is needed to talk to Charlie.")
        }

    // Contacts permission; the result is ignored.
    private val contactsPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* best-effort */ }

    // Camera permission; the result is ignored.
    private val cameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* best-effort */ }

    // Notification permission (Android 13+); the result is ignored.
    private val notifPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* best-effort */ }

    // Bluetooth permission (Android 12+); the result is ignored.
    private val bluetoothPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* best-effort */ }

    // Calendar permission; the result is ignored.
    private val calendarPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* best-effort */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Not activated yet -> show the activation screen first.
        if (!Prefs(this).activated) {
            // onDestroy still runs after this finish(), so onDestroy must not touch binding, which
            // is never inflated on this path.
            startActivity(Intent(this, ActivationActivity::class.java))
            finish()
            return
        }

        binding = ActivityVoiceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        TtsHelper.init(this)
        brain = CharlieBrain(this, this)

        binding.charlieView.setOnClickListener { onHologramTapped() }
        binding.settingsButton.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        setState(CharlieView.State.IDLE, getString(R.string.voice_tap_hint))

        // If launched by the hotword service's "Hey Charlie" detection, start the
        // pipeline immediately and hands-free. Otherwise (normal launch) stay
        // quiet — the user starts a session by tapping the orb.
        if (intent?.getBooleanExtra(EXTRA_WAKE, false) == true) {
            // Removing the extra keeps a later read of this intent from triggering a second
            // greeting.
            intent.removeExtra(EXTRA_WAKE)
            handleWake()
        }
        // Ask for the other runtime permissions up-front.
        requestStartupPermissions()
    }

    override fun onResume() {
        super.onResume()
        // resumed gates the automatic re-listen after a spoken reply.
        resumed = true
        // Re-check activation every time Charlie comes to the foreground.
        revalidateActivation()
        // This runs on every resume so a hotword setting changed in SettingsActivity takes effect
        // on return.
        syncHotwordService()
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    /**
     * Re-validates the activation key against the server on a background
     * thread. If the server does not answer with a successful "ok" reply,
     * drops activation and sends the user back to the activation screen.
     * Network errors are ignored so a user with no internet keeps using Charlie.
     */
    private fun revalidateActivation() {
        val p = Prefs(this)
        if (!p.activated) return
        Thread {
            try {
                val body = org.json.JSONObject().apply {
                    put("key_code", p.activationKey)
                    put("device_id", DeviceInfo.deviceId(this@VoiceActivity))
                    put("device_name", DeviceInfo.deviceName())
                }.toString()
                val request = okhttp3.Request.Builder()
                    .url("${p.serverUrl.trimEnd('/')}/api/validate.php")
                    .addHeader("Content-Type", "application/json")
                    .post(body.toRequestBody("application/json".toMediaType()))
                    .build()
                okhttp3.OkHttpClient().newCall(request).execute().use { resp ->
                    val text = resp.body?.string() ?: ""
                    val ok = try {
                        // Activation stays only if the HTTP status is successful and the JSON has
                        // "ok": true. A malformed or empty body counts as failure, but a thrown
                        // network error (outer catch) does not.
                        resp.isSuccessful && org.json.JSONObject(text).optBoolean("ok", false)
                    } catch (_: Exception) { false }
                    // The check runs on a worker thread, so the screen switch is posted back to
                    // the UI thread.
                    if (!ok) runOnUiThread { forceReactivation() }
                }
            } catch (_: Exception) {
                // No internet / server unreachable → stay activated.
            }
        }.start()
    }

    /** Key is gone/disabled/expired/removed → back to the activation screen. */
    private fun forceReactivation() {
        // Activation is cleared first so the activation screen starts from an unactivated state.
        // TTS and mic are stopped before this activity finishes.
        Prefs(this).clearActivation()
        TtsHelper.stop()
        stopListening()
        toast("Activation expired or revoked — please activate again.")
        startActivity(Intent(this, ActivationActivity::class.java))
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A "Hey Charlie" while the screen is already open lands here instead of
        // a fresh onCreate. Handle it the same way.
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_WAKE, false)) {
            intent.removeExtra(EXTRA_WAKE)
            handleWake()
        }
    }

    override fun onDestroy() {
        TtsHelper.stop()
        speechRecognizer?.destroy()
        speechRecognizer = null
        // Pending callbacks are removed before teardown so none run against a destroyed activity.
        idleRunnable?.let { handler.removeCallbacks(it) }
        handler.removeCallbacks(listeningTimeoutRunnable)
        handler.removeCallbacks(unmuteRunnable)
        // Never leave the streams muted if we're torn down mid-listen, then
        // restore the wake-word listener.
        unmuteBeepStreams()
        resumeHotwordService()
        super.onDestroy()
    }

    // --- Brain callbacks ---------------------------------------------------

    override fun onState(state: CharlieView.State, statusText: String) {
        runOnUiThread { setState(state, statusText) }
    }

    override fun onResult(text: String, speak: Boolean) {
        runOnUiThread {
            // The reply text is shown in the SPEAKING state even when it is not spoken. In that
            // case it settles to idle after 1 s.
            setState(CharlieView.State.SPEAKING, text)
            if (speak) {
                // Unmute so TTS is audible, then speak the full reply. When it
                // finishes, listen again for the next turn.
                unmuteBeepStreams()
                TtsHelper.speak(text) {
                    runOnUiThread {
                        // resumed is checked so a reply that finishes while the screen is in the
                        // background does not reopen the mic.
                        if (continuousMode && resumed && !isFinishing && !isDestroyed) {
                            startListening()
                        } else {
                            scheduleIdle("")
                        }
                    }
                }
            } else {
                scheduleIdle("")
            }
        }
    }

    // CommandRegistry hands async command results (smart home) to the activity; the brain delivers them.
    override fun onCommandResult(text: String) = brain.onCommandResult(text)

    override fun onError(text: String) {
        runOnUiThread {
            // Activation problems reported by the brain send the user back to
            // the activation screen.
            if (text == CharlieBrain.ACTIVATION_NEEDED ||
                text.contains("activation key", true) || text.contains("disabled", true)
                || text.contains("expired", true)
                || text.contains("Device limit", true)
            ) {
                forceReactivation()
                return@runOnUiThread
            }
            setState(CharlieView.State.IDLE, getString(R.string.voice_tap_hint))
            toast(text)
        }
    }

    // --- Interaction -------------------------------------------------------

    private fun onHologramTapped() {
        when {
            // Tapping while speaking or listening (a retry pending included) ends the session and
            // drops the pending wake listen and retries.
            binding.charlieView.state == CharlieView.State.SPEAKING || isListening ||
                binding.charlieView.state == CharlieView.State.LISTENING -> {
                handler.removeCallbacksAndMessages(null)
                continuousMode = false
                TtsHelper.stop()
                stopListening()
                setState(CharlieView.State.IDLE, getString(R.string.voice_tap_hint))
                resumeHotwordService()
            }
            !SpeechRecognizer.isRecognitionAvailable(this) ->
                toast("Voice recognition is not available on this device.")
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED -> {
                // Every tap-started session re-enables continuous mode, which an earlier tap may
                // have cleared.
                continuousMode = true
                startListening()
            }
            else -> audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // "Hey Charlie" woke us: greet out loud, then open the mic hands-free.
    private fun handleWake() {
        val greeting = brain.wakeGreeting()
        setState(CharlieView.State.SPEAKING, greeting)
        // Unmute so the greeting is audible.
        unmuteBeepStreams()
        TtsHelper.speak(greeting)
        // The idle timer is sized to the greeting, but the delayed startListening below cancels it
        // when the mic opens.
        scheduleIdle(greeting)
        // Brief delay so the greeting plays before the recognizer takes over.
        handler.postDelayed({
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                startListening()
            } else {
                audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }, WAKE_LISTEN_DELAY_MS)
    }

    private fun setState(state: CharlieView.State, statusText: String) {
        binding.charlieView.state = state
        binding.statusText.text = statusText
    }

    private fun scheduleIdle(spokenText: String) {
        idleRunnable?.let { handler.removeCallbacks(it) }
        // Roughly 90 ms per character plus 1 s, capped at 15 s. A 20-character text waits 2800 ms,
        // an empty string 1000 ms, and anything of 156 characters or more hits the cap.
        val delay = (spokenText.length * 90L + 1000L).coerceAtMost(15000L)
        idleRunnable = Runnable {
            // Only settle to idle if we're not mid hands-free listening turn.
            if (!isListening) setState(CharlieView.State.IDLE, getString(R.string.voice_tap_hint))
        }
        handler.postDelayed(idleRunnable!!, delay)
    }

    /**
     * Start the background "Hey Charlie" listener service if the hotword is
     * enabled, otherwise stop it.
     */
    private fun syncHotwordService() {
        val svc = Intent(this, HotwordService::class.java)
        val enabled = Prefs(this).hotwordEnabled
        if (!enabled) {
            stopService(svc)
            return
        }
        try {
            // Starting a foreground service can throw, so the failure is shown rather than
            // crashing the screen.
            ContextCompat.startForegroundService(this, svc)
        } catch (e: Exception) {
            toast("Could not start the Hey Charlie listener: ${e.message}")
        }
    }

    /**
     * Request the runtime permissions Charlie's features need at startup
     * (best-effort: the callbacks ignore the result). RECORD_AUDIO is
     * requested separately on mic use.
     */
    private fun requestStartupPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
        // POST_NOTIFICATIONS exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // BLUETOOTH_CONNECT exists only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            calendarPermissionLauncher.launch(Manifest.permission.READ_CALENDAR)
        }
    }

    companion object {
        /** Intent extra set when launched by the "Hey Charlie" wake word. */
        const val EXTRA_WAKE = "wake"

        private const val WAKE_LISTEN_DELAY_MS = 1800L
    }

    /** Start a listening turn, or stop the current one if already listening. */
    private fun startListening() {
        // This is a toggle. A delayed retry that lands while a turn is already live ends that turn
        // instead of starting a second one.
        if (isListening) {
            stopListening()
            return
        }
        // The main screen now owns the mic: pause the background "Hey Charlie"
        // listener and silence the recognizer's beeps.
        pauseHotwordService()
        // Muting happens before the recognizer starts so its start beep is silent. Each recognizer
        // callback then pushes the unmute to 600 ms after the latest event.
        muteBeepStreams()

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, VoiceLocales.recognizerLocale(Prefs(this@VoiceActivity).voiceLocale))
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now")
            // Endpointing: trailing silence lengths and the minimum utterance length.
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2000L)
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 2000L)
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1500L)
            // Up to three alternatives are requested, but only the first is used below.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        }

        // Created once and reused for every turn. Only onDestroy destroys it.
        if (speechRecognizer == null) {
            val sr = SpeechRecognizer.createSpeechRecognizer(this)
            sr.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {
                    // Engine is up and listening — reset the busy backoff and
                    // schedule the beep-stream unmute.
                    busyRetries = 0
                    scheduleBeepUnmute()
                }
                override fun onBeginningOfSpeech() {
                    scheduleBeepUnmute()
                }
                // Feed live mic loudness into the orb.
                override fun onRmsChanged(rmsdB: Float) {
                    // Normalize to 0..1.
                    binding.charlieView.amplitude = (rmsdB / 10f).coerceIn(0f, 1f)
                }
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}

                override fun onError(error: Int) {
                    handler.removeCallbacks(listeningTimeoutRunnable)
                    // Any error ends the turn, so the watchdog is disarmed before the
                    // stale-callback check below.
                    timeoutArmed = false
                    scheduleBeepUnmute()

                    // A client error we caused by cancelling after the timeout.
                    if (expectClientError && error == SpeechRecognizer.ERROR_CLIENT) {
                        expectClientError = false
                        return
                    }

                    isListening = false
                    binding.charlieView.amplitude = 0f

                    // Recognizer busy: retry a couple of times, then stop and
                    // ask the user to tap.
                    if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                        // This allows two retries, 1.5 s apart. The third consecutive busy error
                        // gives up.
                        if (busyRetries < 2) {
                            busyRetries++
                            pauseHotwordService()   // ensure nothing else holds the mic
                            handler.postDelayed({ startListening() }, 1500L)
                        } else {
                            // Out of retries — settle to IDLE and show one message.
                            busyRetries = 0
                            resumeHotwordService()
                            setState(CharlieView.State.IDLE, getString(R.string.voice_tap_hint))
                            toast("Mic busy (code 8) — tap to try again.")
                        }
                        return
                    }

                    // Hands-free: no match / no speech / network / server errors
                    // restart listening after a short delay, up to three in a row.
                    if (continuousMode && resumed &&
                        (error == SpeechRecognizer.ERROR_NO_MATCH ||
                         error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ||
                         error == SpeechRecognizer.ERROR_NETWORK ||
                         error == SpeechRecognizer.ERROR_SERVER)
                    ) {
                        consecutiveNoMatchErrors += 1
                        // Three soft errors in a row end the session. Only onResults resets the
                        // counter. Busy errors and hard errors neither increment nor reset it, and
                        // outside continuous mode or the foreground these errors fall through to
                        // the hard-stop branch.
                        if (consecutiveNoMatchErrors >= 3) {
                            consecutiveNoMatchErrors = 0
                            setState(CharlieView.State.IDLE, getString(R.string.voice_tap_hint))
                            resumeHotwordService()  // give "Hey Charlie" its mic back
                            // Show one message with the error type
                            val msg = when (error) {
                                SpeechRecognizer.ERROR_NETWORK -> "Network issue (code 2) - check internet"
                                SpeechRecognizer.ERROR_SERVER -> "Server issue (code 4) - try later"
                                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech (code 6) - tap and speak"
                                SpeechRecognizer.ERROR_NO_MATCH -> "Mic not hearing (code 7) - check permission & speak louder"
                                else -> "Mic error (code $error)"
                            }
                            toast(msg)
                            return
                        }
                        // A tap in the meantime ends the session and removes this retry.
                        handler.postDelayed({ startListening() }, 1000L)
                        return
                    }

                    // Hard stop
                    val msg = when (error) {
                        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Network timeout (code 1) - check internet"
                        SpeechRecognizer.ERROR_AUDIO -> "Audio error (code 3) - mic may be in use"
                        SpeechRecognizer.ERROR_CLIENT -> "Client error (code 5)"
                        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Permission missing (code 9) - grant mic permission"
                        else -> "Mic error (code $error) - tap to try again"
                    }
                    setState(CharlieView.State.IDLE, getString(R.string.voice_tap_hint))
                    toast(msg)
                    resumeHotwordService()  // mic free again -> re-enable "Hey Charlie"
                }

                override fun onResults(results: Bundle?) {
                    handler.removeCallbacks(listeningTimeoutRunnable)
                    timeoutArmed = false
                    scheduleBeepUnmute()

                    consecutiveNoMatchErrors = 0   // a turn worked — reset the backoff
                    busyRetries = 0                // engine fully up — reset the busy backoff
                    isListening = false
                    binding.charlieView.amplitude = 0f
                    val text = results
                        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()

                    if (!text.isNullOrBlank()) {
                        // The next turn is not started here. It starts from onResult once TTS
                        // finishes.
                        brain.processVoiceInput(text)   // -> onResult -> TTS -> auto re-listen
                    } else {
                        // Nothing heard — drop to idle. The user taps the orb again.
                        setState(CharlieView.State.IDLE, getString(R.string.voice_tap_hint))
                        toast("Did not catch that — tap to try again.")
                        resumeHotwordService()  // hand mic back to the background listener
                    }
                }
            })
            speechRecognizer = sr
        }

        // Stop talking and visually react immediately.
        TtsHelper.stop()
        idleRunnable?.let { handler.removeCallbacks(it) }

        // Set before startListening() so a tap arriving before the first callback is treated as
        // "end session".
        isListening = true
        setState(CharlieView.State.LISTENING, getString(R.string.voice_listening))

        speechRecognizer?.startListening(intent)

        // Arm the listening-deadline watchdog. Reset each re-listen.
        handler.removeCallbacks(listeningTimeoutRunnable)
        timeoutArmed = true
        handler.postDelayed(listeningTimeoutRunnable, 15000L)
    }

    /** Mute the music, system and notification streams for a listening turn. */
    private fun muteBeepStreams() {
        try {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Flags 0 means no volume UI is shown.
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0)
            am.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0)
            am.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0)
        } catch (_: Exception) {
        }
    }

    /** Unmute the music, system and notification streams again. */
    private fun unmuteBeepStreams() {
        try {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0)
            am.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0)
            am.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0)
        } catch (_: Exception) {
        }
    }

    /** (Re)schedule the unmute 600 ms from now (debounced). */
    private fun scheduleBeepUnmute() {
        handler.removeCallbacks(unmuteRunnable)
        handler.postDelayed(unmuteRunnable, 600L)
    }

    /**
     * Tell the background "Hey Charlie" listener to resume now that the main
     * screen has released the mic. No-op if hotword is disabled.
     */
    private fun resumeHotwordService() {
        // Called from several exit paths, so it must stay a no-op when the hotword is off.
        if (!Prefs(this).hotwordEnabled) return
        try {
            startService(
                Intent(this, HotwordService::class.java)
                    .setAction(HotwordService.ACTION_RESUME)
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Tell the background "Hey Charlie" listener to pause before the main
     * screen opens the mic. No-op if hotword is disabled.
     */
    private fun pauseHotwordService() {
        if (!Prefs(this).hotwordEnabled) return
        try {
            startService(
                Intent(this, HotwordService::class.java)
                    .setAction(HotwordService.ACTION_PAUSE)
            )
        } catch (_: Exception) {
        }
    }

    private fun stopListening() {
        // Disarm the watchdog no matter which path stops us.
        isListening = false
        timeoutArmed = false
        binding.charlieView.amplitude = 0f
        try {
            // stopListening() rather than cancel(), so the engine may still deliver onResults or
            // onError after this returns.
            speechRecognizer?.stopListening()
        } catch (_: Exception) {
        }
        // Cancel the scheduled unmute and make sure the streams aren't left muted.
        handler.removeCallbacks(unmuteRunnable)
        unmuteBeepStreams()
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
