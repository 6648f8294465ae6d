package com.callevik.aiassistant

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that listens for "Hey Charlie" in the background and opens the voice screen
 * (VoiceActivity with EXTRA_WAKE). It pauses itself then; the voice screen resumes it
 * (RESUME_HOTWORD) when it hands the mic back, and pauses it (PAUSE_HOTWORD) while it listens.
 */
class HotwordService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    private var listening = false
    private var paused = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundNotification()
        when (intent?.action) {
            ACTION_STOP -> {
                Prefs(this).hotwordEnabled = false
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_PAUSE -> {
                paused = true
                stopRecognizer()
            }
            ACTION_RESUME -> paused = false
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return giveUp(R.string.hotword_no_mic)
        }
        if (!SpeechRecognizer.isRecognitionAvailable(this)) return giveUp(R.string.hotword_no_recognizer)
        listen()
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        recognizer?.destroy()
        recognizer = null
        super.onDestroy()
    }

    private fun giveUp(message: Int): Int {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        stopSelf()
        return START_NOT_STICKY
    }

    private fun listen() {
        if (paused || listening) return
        val sr = recognizer ?: SpeechRecognizer.createSpeechRecognizer(this).also {
            it.setRecognitionListener(recognitionListener)
            recognizer = it
        }
        listening = true
        sr.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        )
    }

    private fun stopRecognizer() {
        handler.removeCallbacksAndMessages(null)
        listening = false
        recognizer?.cancel()
    }

    /** Listens again after a short pause, unless paused in the meantime. */
    private fun listenAgain() {
        handler.postDelayed({ listen() }, 500L)
    }

    private fun wake() {
        paused = true
        startActivity(
            Intent(this, VoiceActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                .putExtra(VoiceActivity.EXTRA_WAKE, true)
        )
    }

    private val recognitionListener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            listening = false
            val heard = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
            if (heard.any { it.contains(HOTWORD, ignoreCase = true) }) wake() else listenAgain()
        }

        override fun onError(error: Int) {
            listening = false
            if (!paused) listenAgain()
        }

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    private fun startForegroundNotification() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID, getString(R.string.hotword_channel_name), NotificationManager.IMPORTANCE_LOW
            )
        )
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val open = PendingIntent.getActivity(this, 0, Intent(this, VoiceActivity::class.java), flags)
        val stop = PendingIntent.getService(
            this, 1, Intent(this, HotwordService::class.java).setAction(ACTION_STOP), flags
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.hotword_listening))
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(0, getString(R.string.hotword_stop), stop)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIF_ID, notification)
        }
    }

    companion object {
        const val ACTION_PAUSE = "com.callevik.aiassistant.PAUSE_HOTWORD"
        const val ACTION_RESUME = "com.callevik.aiassistant.RESUME_HOTWORD"
        const val ACTION_STOP = "com.callevik.aiassistant.STOP_HOTWORD"
        const val CHANNEL_ID = "charlie_hotword"
        const val NOTIF_ID = 3001
        private const val HOTWORD = "hey charlie"
    }
}
