/*
 * Calls CommandRegistry.execute directly with an action name and JSON arguments, using a live
 * activation activity as context. It checks the returned message and any intent or service the
 * command starts. Contacts and calendar rows come from FakeProvider.serve, permissions are granted
 * per test, and camera, audio, app-ops, battery and clipboard state are set through Robolectric
 * shadows. Each test walks a group of commands through missing-argument prompts, permission
 * refusals and success paths. Because started() pops the next recorded intent, every command that
 * launches an activity is followed by a started() call so later checks stay aligned.
 */
package com.callevik.aiassistant

import android.Manifest
import android.app.AppOpsManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.provider.AlarmClock
import android.provider.Settings
import com.callevik.aiassistant.commands.CommandRegistry
import com.callevik.aiassistant.commands.SmartHomeCommand
import com.callevik.aiassistant.commands.SmartHomeSceneCommand
import java.util.Calendar
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CommandRegistryTest {

    /**
     * An activity is the context so that commands can start activities and shadowOf(activity)
     * records them.
     */
    private lateinit var activity: ActivationActivity
    private lateinit var registry: CommandRegistry

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        registry = CommandRegistry(activity)
    }

    /**
     * The default "{}" passes no arguments, which exercises each command's prompt for missing
     * fields.
     */
    private fun run(action: String, json: String = "{}") = registry.execute(action, JSONObject(json))
    /**
     * Pops the oldest activity intent the activity started that no check has taken yet.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity
    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    @Test
    fun communicationCommands() {
        // Two contact rows with display_name and data1 as the number. Lookups match part of a name
        // regardless of case, so "Ali" and "ali" both find "Ali Khan".
        FakeProvider.serve("com.android.contacts",
            mapOf("display_name" to "Ali Khan", "data1" to "+92 300 1111111"),
            mapOf("display_name" to "Sara", "data1" to "0300-2222222"))
        // Before READ_CONTACTS is granted, a contact lookup returns the permission prompt instead
        // of searching.
        assertEquals("I need permission to read your contacts. Please grant Contacts permission and try again.",
            run("call_contact", """{"name":"Ali"}"""))
        grant(Manifest.permission.READ_CONTACTS)

        // The number is reduced to digits, so "+92 300 1234567" becomes 923001234567. The message
        // is encoded with "+" for spaces in the wa.me link.
        assertEquals("Sending WhatsApp message to 923001234567…", run("whatsapp", """{"phone":"+92 300 1234567","message":"hi there"}"""))
        started().let {
            assertEquals("https://wa.me/923001234567?text=hi+there", it.dataString)
            assertEquals("com.whatsapp", it.`package`)
        }
        assertEquals("Please tell me the phone number with country code.", run("whatsapp"))
        // "business" targets com.whatsapp.w4b, and the contact's "+92 300 1111111" becomes
        // 923001111111.
        assertEquals("Opening WhatsApp chat with ali…", run("whatsapp_contact", """{"name":"ali","app":"business"}"""))
        started().let {
            assertEquals("https://wa.me/923001111111", it.dataString)
            assertEquals("com.whatsapp.w4b", it.`package`)
        }
        assertEquals("Who should I message on WhatsApp?", run("whatsapp_contact"))
        // SMS keeps the leading zero: "0300-1234567" becomes 03001234567, and the text goes into
        // the sms_body extra.
        assertEquals("Opening SMS composer for 03001234567…", run("sms", """{"phone":"0300-1234567","message":"hi"}"""))
        started().let {
            assertEquals("smsto:03001234567", it.dataString)
            assertEquals("hi", it.getStringExtra("sms_body"))
        }
        assertEquals("Please tell me the phone number.", run("sms"))
        assertEquals("Opening SMS composer for Sara…", run("sms_contact", """{"name":"Sara","message":"hello"}"""))
        assertEquals("smsto:03002222222", started().dataString)
        assertEquals("Who should I send the SMS to?", run("sms_contact"))
        // "+1 (555) 010" is reduced to 1555010 and opened with ACTION_DIAL.
        assertEquals("Dialing 1555010…", run("call", """{"phone":"+1 (555) 010"}"""))
        assertEquals("${Intent.ACTION_DIAL} tel:1555010", started().let { "${it.action} ${it.dataString}" })
        assertEquals("Please tell me the phone number to call.", run("call"))
        // After a name match, call_contact starts a tel: intent with the contact's digits-only
        // number.
        assertEquals("Calling Ali…", run("call_contact", """{"name":"Ali"}"""))
        assertEquals("tel:923001111111", started().dataString)
        assertEquals("I could not find \"Zed\" in your contacts. Please check the name.", run("call_contact", """{"name":"Zed"}"""))
        assertEquals("Who should I call?", run("call_contact"))
        // With no WhatsApp notifications captured, reading reports none. Replying needs both
        // sender and message, and even then finds no notification to answer.
        assertEquals("No recent WhatsApp messages.", run("read_whatsapp"))
        assertEquals("Please tell me who to reply to and what to say.", run("reply_whatsapp", """{"sender":"Ali"}"""))
        assertTrue(run("reply_whatsapp", """{"sender":"Ali","message":"ok"}""")
            .startsWith("I could not find a recent WhatsApp notification from Ali."))
    }

    @Test
    fun appAndWebCommands() {
        assertEquals("Searching YouTube for \"lofi beats\"…", run("youtube", """{"query":"lofi beats"}"""))
        assertEquals("https://www.youtube.com/results?search_query=lofi+beats", started().dataString)
        assertEquals("What should I search for on YouTube?", run("youtube"))
        // The query stays raw in the search extra; the browser fallback below encodes "&" as %26
        // and spaces as "+".
        assertEquals("Searching the web for \"cats & dogs\"…", run("web_search", """{"query":"cats & dogs"}"""))
        started().let {
            assertEquals(Intent.ACTION_WEB_SEARCH, it.action)
            assertEquals("cats & dogs", it.getStringExtra("query"))
        }
        assertEquals("What should I search for?", run("web_search"))
        // Nothing handles the web-search intent: the browser link is opened instead.
        val google = "https://www.google.com/search?q=cats+%26+dogs"
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(google)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        // checkActivities(true) makes startActivity fail for intents that nothing resolves. The
        // web-search intent therefore fails, and the browser link registered above is opened
        // instead. The check is turned off again for the rest of the test.
        shadowOf(app).checkActivities(true)
        run("web_search", """{"query":"cats & dogs"}""")
        assertEquals(google, started().dataString)
        shadowOf(app).checkActivities(false)

        // "charlie" resolves to this app's own launcher, VoiceActivity, and "Settings" maps to the
        // system settings action.
        assertEquals("Opening Charlie AI…", run("open_app", """{"app":"charlie"}"""))
        assertEquals(VoiceActivity::class.java.name, started().component!!.className)
        assertEquals("Opening Settings…", run("open_app", """{"app":"Settings"}"""))
        assertEquals(Settings.ACTION_SETTINGS, started().action)
        // A package name that is not installed gets the not-installed message, and a name that
        // matches no app gets the not-found message.
        assertEquals("The app \"com.whatsapp\" does not seem to be installed.", run("open_app", """{"package":"com.whatsapp"}"""))
        assertEquals("I could not find an app called \"xyzzy\" on this phone.", run("open_app", """{"app":"xyzzy"}"""))
        assertEquals("Which app should I open?", run("open_app"))
        // Only this app is expected in the installed list here.
        assertEquals("Installed apps:\n- Charlie AI (com.callevik.aiassistant)", run("list_apps"))
        // install_app first opens an installed match, so "charlie" opens this app; the started()
        // call below takes that intent.
        assertEquals("\"charlie\" is already installed — opened Charlie AI.", run("install_app", """{"app":"charlie"}"""))
        started()
        // An app that is not installed opens a market: link restricted to the Play Store package;
        // "Spotify" maps to com.spotify.music.
        assertTrue(run("install_app", """{"app":"Spotify"}""").startsWith("Opened the Play Store for \"Spotify\"."))
        started().let {
            assertEquals("market://details?id=com.spotify.music", it.dataString)
            assertEquals("com.android.vending", it.`package`)
        }
        assertEquals("Which app should I install?", run("install_app"))
    }

    @Test
    fun deviceControlCommands() {
        // With no CAMERA grant the permission prompt comes first, before arguments or hardware are
        // looked at.
        assertEquals("I need Camera permission to control the flashlight. Please grant it and try again.", run("flashlight"))
        grant(Manifest.permission.CAMERA)
        // With permission but no camera reporting FLASH_INFO_AVAILABLE there is no flashlight.
        // Adding camera 0 with a flash makes the torch switchable.
        assertEquals("This device has no flashlight.", run("flashlight", """{"state":"on"}"""))
        val cameras = app.getSystemService(CameraManager::class.java)!!
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        })
        assertEquals("Flashlight turned on.", run("flashlight", """{"state":"on"}"""))
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        // With no state given, the torch, which is now on, is turned off.
        assertEquals("Flashlight turned off.", run("flashlight"))

        // The reply pads the time to 07:05, and a missing hour gives the time prompt.
        assertEquals("Alarm set for 07:05 (gym).", run("alarm", """{"hour":7,"minute":5,"label":"gym"}"""))
        started().let {
            assertEquals(AlarmClock.ACTION_SET_ALARM, it.action)
            assertEquals(7, it.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
        }
        assertEquals("Please tell me the alarm time, for example hour 7 minute 30.", run("alarm", """{"minute":5}"""))

        val audio = app.getSystemService(AudioManager::class.java)!!
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // A level above the stream maximum is clamped, so 400 becomes max.
        assertEquals("Volume set to $max of $max.", run("volume", """{"level":400}"""))
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // When a mode is given the reply concerns the mode, and "Vibrate" matches regardless of
        // case; an unknown mode and an empty request each get their own prompt.
        assertEquals("Volume mode set to vibrate.", run("volume", """{"mode":"Vibrate","level":3}"""))
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        assertEquals("Unknown volume mode. Use silent, vibrate or normal.", run("volume", """{"mode":"loud"}"""))
        assertEquals("Please tell me a volume level or a mode (silent, vibrate, normal).", run("volume"))

        assertEquals("What brightness level? Tell me a number from 0 to 100.", run("brightness"))
        val appOps = app.getSystemService(AppOpsManager::class.java)!!
        // WRITE_SETTINGS is an app-op. MODE_ERRORED makes the command ask for the "Modify system
        // settings" permission, and MODE_ALLOWED lets it write.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        assertTrue(run("brightness", """{"level":70}""").startsWith("I need the \"Modify system settings\" permission"))
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        assertEquals("Brightness set to 70%.", run("brightness", """{"level":70}"""))
        // The 0–100 level maps onto the 0–255 system scale: 70 × 255 / 100 = 178.5, stored as 178.
        assertEquals(178, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))

        // The command does not switch Wi-Fi itself; it opens the Wi-Fi settings panel and says so.
        assertEquals("Opening the Wi-Fi panel — please turn Wi-Fi off there. (Android does not allow apps to switch Wi-Fi directly.)",
            run("wifi", """{"state":"off"}"""))
        assertEquals(Settings.Panel.ACTION_WIFI, started().action)

        // A state other than on or off is rejected before the BLUETOOTH_CONNECT permission is
        // checked.
        assertEquals("Should I turn Bluetooth on or off?", run("bluetooth", """{"state":"maybe"}"""))
        assertEquals("I need the Nearby Devices (Bluetooth) permission. Please grant it and try again.", run("bluetooth", """{"state":"on"}"""))
        grant(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("Bluetooth turned on.", run("bluetooth", """{"state":"on"}"""))

        // Without a sticky battery broadcast the status cannot be read. Once one is sent, 45 of
        // scale 50 gives 90%.
        assertEquals("Could not read the battery status.", run("battery"))
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
            .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        assertEquals("Battery is at 90% and charging.", run("battery"))

        // Turning the hotword on saves the preference and starts HotwordService. With no state it
        // turns off, saves false and stops the service.
        assertEquals("Background listening turned on. Say \"Hey Charlie\" anytime.", run("hotword", """{"state":"on"}"""))
        assertTrue(Prefs(app).hotwordEnabled)
        assertEquals(HotwordService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("Background listening turned off.", run("hotword"))
        assertFalse(Prefs(app).hotwordEnabled)
        assertEquals(HotwordService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun reminderCommands() {
        // set_reminder checks in order: text first, then minutes_from_now (0 is refused), then the
        // hour (25 is refused), then whether any time was given at all.
        assertEquals("You have no pending reminders to cancel.", run("cancel_reminder"))
        assertEquals("What should I remind you about?", run("set_reminder", """{"minutes_from_now":5}"""))
        assertEquals("Please tell me in how many minutes.", run("set_reminder", """{"text":"x","minutes_from_now":0}"""))
        assertEquals("Please tell me the reminder time, e.g. hour 18 minute 0.", run("set_reminder", """{"text":"x","hour":25}"""))
        assertEquals("Please tell me when — in how many minutes, or at what time.", run("set_reminder", """{"text":"x"}"""))
        val set = run("set_reminder", """{"text":"call Ami","minutes_from_now":30}""")
        assertTrue(set, set.startsWith("Reminder set for ") && set.endsWith(": \"call Ami\"."))
        val id = ReminderManager.list(app).single().id
        // The list shows the first eight characters of each id, and cancel accepts a shorter
        // prefix, here four characters.
        assertTrue(run("list_reminders").startsWith("Pending reminders:\n- [${id.take(8)}] \"call Ami\" at "))
        assertEquals("I could not find a reminder with id \"zzzz\".", run("cancel_reminder", """{"id":"zzzz"}"""))
        assertEquals("Cancelled the reminder: \"call Ami\".", run("cancel_reminder", """{"id":"${id.take(4)}"}"""))
        assertEquals("You have no pending reminders.", run("list_reminders"))
    }

    @Test
    fun chatClipboardChainAndCalendarCommands() {
        // chat returns its reply or "OK.". An unknown action such as dance returns its reply when
        // present, otherwise a not-understood message.
        assertEquals("Hi", run("chat", """{"reply":"Hi"}"""))
        assertEquals("OK.", run("chat"))
        assertTrue(run("time").startsWith("The time is "))
        assertTrue(run("date").startsWith("Today is "))
        assertEquals("Can't dance", run("dance", """{"reply":"Can't dance"}"""))
        assertEquals("Sorry, I did not understand that.", run("dance"))

        assertEquals("The clipboard is empty.", run("clipboard_read"))
        assertEquals("What should I copy to the clipboard?", run("clipboard_copy"))
        assertEquals("Copied to clipboard.", run("clipboard_copy", """{"text":"hello"}"""))
        assertEquals("hello", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("Clipboard contains: \"hello\"", run("clipboard_read"))

        // The expected result holds only "a" and "b" under "Done:". The nested chain adds nothing,
        // and the date step contributes its reply "b" rather than a date.
        assertEquals("Done:\na\nb", run("chain",
            """{"steps":[{"action":"chat","reply":"a"},{"action":"chain","steps":[{"action":"chat"}]},{"action":"date","reply":"b"}]}"""))
        assertEquals("The chain has no steps.", run("chain"))

        // add_event opens the calendar insert screen for the user to confirm; it asks first for a
        // title, then for an hour and minute.
        assertEquals("Opening the calendar to add \"Dentist\" tomorrow at 15:30 — just confirm it.",
            run("add_event", """{"title":"Dentist","day":"tomorrow","hour":15,"minute":30}"""))
        assertEquals(Intent.ACTION_INSERT, started().action)
        assertEquals("What should I call the event?", run("add_event"))
        assertEquals("What time is the event? Tell me the hour and minute.", run("add_event", """{"title":"x"}"""))

        // This event at 09:30 today is reported only after READ_CALENDAR is granted, and then in
        // 12-hour form.
        val nineThirty = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 30) }.timeInMillis
        FakeProvider.serve("com.android.calendar", mapOf("title" to "Standup", "begin" to nineThirty, "allDay" to 0))
        assertEquals("No calendar events today.", run("today_events"))
        grant(Manifest.permission.READ_CALENDAR)
        assertEquals("- \"Standup\" at 9:30 AM", run("today_events"))
    }

    @Test
    fun smartHomeCommandsCheckTheirFieldsAndTheHubsAnswer() {
        // The smart-home commands are called directly with the application context.
        val home = SmartHomeCommand()
        val scene = SmartHomeSceneCommand()
        // With no webhook URL saved, even a request with a device stops at the settings prompt.
        // Once the URL is set, a missing device, a state other than on or off, and a missing scene
        // are each reported.
        assertEquals("Please set your Smart Home webhook URL in Settings first.", home.execute(JSONObject("""{"device":"lamp"}"""), app))
        val hub = okhttp3.mockwebserver.MockWebServer().apply { enqueue(MockResponse().setResponseCode(500)); start() }
        Prefs(app).webhookUrl = hub.url("/hub").toString()
        assertEquals("Which device should I control?", home.execute(JSONObject(), app))
        assertEquals("State must be \"on\" or \"off\" — which one for lamp?", home.execute(JSONObject("""{"device":"lamp","state":"dim"}"""), app))
        assertEquals("Which scene should I run?", scene.execute(JSONObject(), app))
        // A 500 from the hub is reported with its code. After the hub shuts down, the connection
        // error message is returned instead.
        assertEquals("The smart home hub answered with HTTP 500. Check the webhook URL in Settings.",
            scene.execute(JSONObject("""{"scene":"party"}"""), app))
        hub.shutdown()
        assertTrue(home.execute(JSONObject("""{"device":"lamp","state":"on"}"""), app).startsWith("Could not reach your smart home hub"))
    }
}
