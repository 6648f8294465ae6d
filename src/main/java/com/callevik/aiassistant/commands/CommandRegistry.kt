/*
 * Routes an action name from the AI to the first registered command that matches it, and turns
 * every outcome into reply text. Ordinary commands run on the calling thread and their result is
 * returned at once. An AsyncJarvisCommand runs on a new thread, and its result is posted to the
 * main looper for the activity to receive. An unknown action falls back to the "reply" parameter.
 */
package com.callevik.aiassistant.commands

import android.app.Activity
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class CommandRegistry(private val activity: Activity) {

    interface ResultCallback { fun onCommandResult(text: String) }

    /**
     * Bound to the main looper, so background results reach ResultCallback on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Lookup uses firstOrNull, so if two commands claimed the same action, only the earlier one in
     * this list could ever run.
     */
    private val commands: List<JarvisCommand> = listOf(
        // Core
        ChatCommand(), TimeCommand(), DateCommand(),
        // Communication
        WhatsappCommand(), WhatsappContactCommand(), ReadWhatsappCommand(),
        ReplyWhatsappCommand(),
        SmsCommand(), SmsContactCommand(),
        // Apps & web
        YoutubeCommand(), WebSearchCommand(), CallCommand(), CallContactCommand(),
        OpenAppCommand(),
        // Device controls
        FlashlightCommand(), AlarmCommand(), VolumeCommand(),
        HotwordCommand(),
        // Reminders
        SetReminderCommand(), ListRemindersCommand(), CancelReminderCommand(),
        // Extended device tools
        BrightnessCommand(), WifiCommand(), BluetoothCommand(), BatteryCommand(),
        // Clipboard
        ClipboardCopyCommand(), ClipboardReadCommand(),
        // Productivity
        RoutineCommand(), ChainCommand(), SmartHomeCommand(), SmartHomeSceneCommand(),
        AddEventCommand(), TodayEventsCommand(),
        // Live screen control
        TapCommand(), TypeCommand(), BackCommand(), SwipeCommand(),
        ListAppsCommand(), InstallAppCommand()
    )

    fun execute(action: String, params: JSONObject): String {
        val cmd = commands.firstOrNull { it.matches(action) }
            ?: return params.optString("reply", "Sorry, I did not understand that.")
        return try {
            // The string returned here is an immediate placeholder. The real result comes later
            // through ResultCallback and is dropped if the activity does not implement it.
            if (cmd is AsyncJarvisCommand) {
                Thread {
                    val result = try { cmd.executeBackground(params, activity) } catch (e: Exception) {
                        "Sorry, that action failed: ${e.message}"
                    }
                    // Delivered to an activity that implements ResultCallback: the voice screen
                    // hands it to its brain, which shows and speaks it.
                    mainHandler.post { (activity as? ResultCallback)?.onCommandResult(result) }
                }.start()
                "On it — talking to your smart home…"
            } else cmd.execute(params, activity)
        }
        catch (e: Exception) {
            // A failing command is reported as a reply instead of propagating.
            "Sorry, that action failed: ${e.message}"
        }
    }
}
