package com.callevik.aiassistant

import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

import com.callevik.aiassistant.commands.CalendarHelper
import com.callevik.aiassistant.commands.ClipboardHelper
import com.callevik.aiassistant.commands.CommandRegistry

import org.json.JSONObject

/**
 * Routes text to the AI server and executes the returned action. All state changes are
 * reported back through [Listener].
 */
class CharlieBrain(
    private val activity: AppCompatActivity,
    private val listener: Listener
) : CommandRegistry.ResultCallback {

    interface Listener {
        fun onState(state: CharlieView.State, statusText: String)
        fun onResult(text: String, speak: Boolean = true)
        fun onError(text: String)
    }

    companion object {
        const val ACTIVATION_NEEDED = "ACTIVATION_NEEDED"
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private fun getPrefs() = Prefs(activity)

    /** Runs the AI turn for one piece of user text (typed or transcribed). */
    fun processVoiceInput(text: String) {
        if (!getPrefs().activated || getPrefs().activationKey.isBlank() || getPrefs().serverUrl.isBlank()) {
            runOnUi { listener.onError(ACTIVATION_NEEDED) }
            return
        }
        val thinking = activity.getString(R.string.voice_thinking)
        runOnUi { listener.onState(CharlieView.State.THINKING, thinking) }

        // Give the model real WhatsApp content so it can summarize accurately.
        val extra = if (text.contains("whatsapp", ignoreCase = true)) {
            "Recent WhatsApp messages on this phone: " + WhatsAppListener.formatForAi()
        } else ""

        AiClient(getPrefs().serverUrl, getPrefs().activationKey, DeviceInfo.deviceId(activity), getPrefs().model, getPrefs().assistantName, getPrefs().personalityStyle, getPrefs().customInstructions)
            .sendMessage(text, extra) { result ->
                runOnUi {
                    val ai = result.getOrElse { e ->
                        if (!tryOfflineCommand(text)) {
                            listener.onState(CharlieView.State.IDLE, activity.getString(R.string.voice_tap_hint))
                            listener.onError("Error: " + (e.message ?: "request failed"))
                        }
                        return@runOnUi
                    }
                    when {
                        ai.action.equals("read_whatsapp", ignoreCase = true) ->
                            // Second AI call: summarize the actual messages in the user's language.
                            summarizeWhatsAppMessages()
                        ai.action.equals("list_reminders", ignoreCase = true) ->
                            // Second AI call: read pending reminders aloud.
                            readRemindersAloud()
                        ai.action.equals("clipboard_read", ignoreCase = true) ->
                            // Second AI call: use the clipboard text.
                            useClipboardText()
                        ai.action.equals("today_events", ignoreCase = true) ->
                            // Second AI call: summarize today's calendar events.
                            summarizeTodayEvents()
                        ai.action.equals("list_apps", ignoreCase = true) ->
                            // Second AI call: use the installed-apps list.
                            useAppList()
                        else -> deliver(CommandExecutor(activity).execute(ai))
                    }
                }
            }
    }

    /**
     * Text Charlie says after the wake word, before listening for the command.
     * Addresses the user as "boss", then identifies itself as the configured assistant name.
     */
    fun wakeGreeting(): String = "Yes boss? This is ${getPrefs().assistantName}, I'm listening…"

    override fun onCommandResult(text: String) = runOnUi {
        deliver(text)
    }

    private fun secondAiTurn(prompt: String) {
        val p = getPrefs()
        AiClient(p.serverUrl, p.activationKey, DeviceInfo.deviceId(activity), p.model, p.assistantName, p.personalityStyle, p.customInstructions)
            .sendMessage(prompt) { res ->
                runOnUi {
                    res.onSuccess { deliver(CommandExecutor(activity).execute(it)) }
                        .onFailure { e ->
                            listener.onState(CharlieView.State.IDLE, activity.getString(R.string.voice_tap_hint))
                            listener.onError("Error: " + (e.message ?: "request failed"))
                        }
                }
            }
    }

    // Summarize today's calendar events via a second AI call.
    private fun summarizeTodayEvents() {
        val events = CalendarHelper.getTodayEvents(activity)
        secondAiTurn(
            "The user's calendar events for today are listed below. " +
                "Summarize them briefly in the user's language. " +
                "If there are none, say so:\n" +
                CalendarHelper.formatForAi(events)
        )
    }

    // Answer from the installed-apps list via a second AI call.
    private fun useAppList() {
        secondAiTurn(
            "The apps installed on the user's phone are listed below (name and package). " +
                "The user asked about installed apps. Answer helpfully in the user's language:\n" +
                AppHelper.formatForAi(activity)
        )
    }

    // Read pending reminders aloud via a second AI call.
    private fun readRemindersAloud() {
        val reminders = ReminderManager.list(activity)
        secondAiTurn(
            "The user's pending reminders are listed below. " +
                "Read them out briefly in the user's language:\n" +
                ReminderManager.formatForAi(reminders)
        )
    }

    // Answer from clipboard text via a second AI call.
    private fun useClipboardText() {
        val clip = ClipboardHelper.readText(activity)
        val prompt = if (clip.isNullOrBlank()) {
            "The user's clipboard is empty. Tell them that briefly in their language."
        } else {
            "The user's clipboard currently contains:\n\"" + clip + "\"\n" +
                "The user asked about it. Respond helpfully in the user's language."
        }
        secondAiTurn(prompt)
    }

    // Summarize real WhatsApp messages via a second AI call in the user's language.
    private fun summarizeWhatsAppMessages() {
        val messages = WhatsAppListener.formatForAi()
        secondAiTurn(
            "The user's recent WhatsApp messages are listed below. Summarize them briefly in the user's language:\n" +
                messages
        )
    }

    /**
     * Offline fallback: when the request fails, parse common commands locally
     * and run them. Returns true if we handled it offline, false to fall back to the error message.
     */
    private fun tryOfflineCommand(text: String): Boolean {
        val parsed = OfflineParser.parse(text) ?: return false
        val action = parsed.optString("action", "chat")
        val result = CommandExecutor(activity).execute(AiResult(action, parsed))
        deliver("Offline mode — running a basic command locally. $result")
        return true
    }

    private fun runOnUi(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private fun deliver(text: String) {
        listener.onState(CharlieView.State.SPEAKING, activity.getString(R.string.voice_speaking))
        listener.onResult(text, getPrefs().speakReplies)
    }
}
