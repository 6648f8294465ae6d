/*
 * Tests the settings screen end to end by opening it through Robolectric, editing its widgets and
 * pressing Save, then reading the stored preferences back. Each test seeds the preferences first
 * and opens the screen afterwards, because the form is filled from them. Saving also has side
 * effects: it schedules or cancels the briefing alarm and starts the hotword service. The other
 * buttons are checked by the intents they start, read from the activity's shadow queue. The helper
 * extensions wrap the findViewById calls so the assertions read by view id.
 */
package com.callevik.aiassistant

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * Builds the activity through create, start and resume with the given intent, so its fields
     * are filled before anything is read.
     */
    private fun open(intent: Intent = Intent(app, SettingsActivity::class.java)) =
        Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun SettingsActivity.spinner(id: Int) = findViewById<Spinner>(id)!!
    private fun SettingsActivity.switch(id: Int) = findViewById<SwitchMaterial>(id)!!
    private fun SettingsActivity.edit(id: Int, value: String) = findViewById<EditText>(id)!!.setText(value)

    @Test
    fun opensFromTheVoiceScreenShowingTheSavedValues() {
        // Seeds every kind of preference before the voice screen opens settings, so each widget
        // can be checked against a known value.
        activated(server().url("/").toString()).apply {
            model = "my/custom-model"; personalityStyle = "funny"; assistantName = "Jarvis"
            customInstructions = "Be brief"; voiceLocale = "fr"; speakReplies = false
            briefingEnabled = true; briefingHour = 7; briefingMinute = 30
            webhookUrl = "http://127.0.0.1:9/hub"; webhookToken = "tok"
        }
        val voice = Robolectric.buildActivity(VoiceActivity::class.java).setup().get()
        voice.findViewById<View>(R.id.settingsButton)!!.performClick()
        // Opens settings with the exact intent that the voice screen's settings button started,
        // which also checks that navigation path.
        val activity = open(shadowOf(voice).nextStartedActivity)

        // A model that is not a preset selects the custom option, which makes the free-text field
        // visible with the stored id.
        assertEquals(activity.getString(R.string.custom_model_option), activity.spinner(R.id.modelSpinner).selectedItem)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.customModelLayout)!!.visibility)
        assertEquals("my/custom-model", activity.text(R.id.customModelEditText))
        assertEquals("funny", activity.spinner(R.id.personalitySpinner).selectedItem)
        assertEquals("Jarvis", activity.text(R.id.assistantNameEditText))
        assertEquals("Be brief", activity.text(R.id.customInstructionsEditText))
        // The language spinner shows a display label for the stored locale tag rather than the tag
        // itself.
        assertEquals("French (Français)", activity.spinner(R.id.languageSpinner).selectedItem)
        assertFalse(activity.switch(R.id.speakSwitch).isChecked)
        // The hotword preference was never set in this test, so it reads its default, which is
        // off.
        assertFalse(activity.switch(R.id.hotwordSwitch).isChecked)
        assertTrue(activity.switch(R.id.briefingSwitch).isChecked)
        // Only the end of the button text is compared, because the formatted time follows a
        // leading label.
        assertTrue(activity.text(R.id.briefingTimeButton).endsWith(BriefingManager.formatTime(app, 7, 30)))
        assertEquals("http://127.0.0.1:9/hub", activity.text(R.id.webhookUrlEditText))
        assertEquals("tok", activity.text(R.id.webhookTokenEditText))
        assertEquals(Prefs(app).serverUrl, activity.text(R.id.serverUrlEditText))
        // The stored key is shown as its first four characters followed by mask dots.
        assertEquals("Activation key: TEST••••", activity.text(R.id.activationKeyText))
    }

    @Test
    fun eachKindOfChangeSurvivesSaveAndAReopen() {
        val activity = open()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.customModelLayout)!!.visibility)
        // Index 1 selects PRESET_MODELS[1]; the custom entry sits at index PRESET_MODELS.size,
        // after all the presets.
        activity.spinner(R.id.modelSpinner).setSelection(1)
        activity.spinner(R.id.personalitySpinner).setSelection(Prefs.PERSONALITY_STYLES.indexOf("minimal"))
        activity.spinner(R.id.languageSpinner).setSelection(VoiceLocales.ALL.indexOfFirst { it.tag == "de" })
        activity.edit(R.id.assistantNameEditText, "Friday")
        // The padded webhook URL is stored trimmed.
        activity.edit(R.id.webhookUrlEditText, " http://127.0.0.1:9/hub ")
        activity.edit(R.id.serverUrlEditText, "http://127.0.0.1:8765")
        activity.switch(R.id.speakSwitch).isChecked = false
        activity.switch(R.id.hotwordSwitch).isChecked = true
        activity.switch(R.id.briefingSwitch).isChecked = true
        activity.findViewById<View>(R.id.briefingTimeButton)!!.performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(6, 45)
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        activity.findViewById<View>(R.id.saveButton)!!.performClick()
        assertEquals("Settings saved.", ShadowToast.getTextOfLatestToast())

        val p = Prefs(app)
        assertEquals(listOf(Prefs.PRESET_MODELS[1], "minimal", "Friday", "de", "http://127.0.0.1:9/hub", "http://127.0.0.1:8765"),
            listOf(p.model, p.personalityStyle, p.assistantName, p.voiceLocale, p.webhookUrl, p.serverUrl))
        assertEquals(listOf(false, true, true, 6, 45),
            listOf(p.speakReplies, p.hotwordEnabled, p.briefingEnabled, p.briefingHour, p.briefingMinute))
        // An enabled briefing leaves exactly one alarm scheduled, and the enabled hotword starts
        // HotwordService.
        assertEquals(1, shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.size)
        assertEquals(HotwordService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        val reopened = open()
        assertEquals(Prefs.PRESET_MODELS[1], reopened.spinner(R.id.modelSpinner).selectedItem)
        assertEquals("German (Deutsch)", reopened.spinner(R.id.languageSpinner).selectedItem)
        assertEquals("Friday", reopened.text(R.id.assistantNameEditText))
        assertTrue(reopened.switch(R.id.hotwordSwitch).isChecked)
        // The custom entry saves the typed model.
        reopened.spinner(R.id.modelSpinner).setSelection(Prefs.PRESET_MODELS.size)
        reopened.edit(R.id.customModelEditText, "x/own-model")
        // Switching the briefing off and saving again cancels its alarm, which leaves zero
        // scheduled.
        reopened.switch(R.id.briefingSwitch).isChecked = false
        reopened.findViewById<View>(R.id.saveButton)!!.performClick()
        assertEquals("x/own-model", Prefs(app).model)
        assertEquals(0, shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.size)
    }

    @Test
    fun deactivateClearsTheActivationAndOpensTheActivationScreen() {
        activated("http://127.0.0.1:9")
        val activity = open()
        activity.findViewById<View>(R.id.deactivateButton)!!.performClick()
        assertFalse(Prefs(app).activated)
        assertEquals("", Prefs(app).activationKey)
        assertEquals(ActivationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun statusTextsAndTheirButtons() {
        // These secure-settings entries list the app's listener and accessibility components, so
        // the status texts report both as enabled.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "com.callevik.aiassistant/com.callevik.aiassistant.WhatsAppListener")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other.app/.Service:com.callevik.aiassistant/.JarvisAccessibilityService")
        // One reminder set a minute ahead gives a pending count of 1.
        ReminderManager.schedule(app, "call Ami", System.currentTimeMillis() + 60_000)
        val activity = open()
        assertEquals(activity.getString(R.string.notif_access_enabled), activity.text(R.id.notifStatusText))
        assertEquals(activity.getString(R.string.accessibility_enabled), activity.text(R.id.accessibilityStatusText))
        assertEquals("Pending reminders: 1", activity.text(R.id.reminderCountText))

        // Each click is expected to start one activity, which is taken from the shadow's queue of
        // started intents.
        fun click(view: View): Intent {
            view.performClick()
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, click(activity.findViewById(R.id.notifAccessButton)!!).action)
        click(activity.findViewById(R.id.appNotifButton)!!).let {
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, it.action)
            assertEquals(app.packageName, it.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, click(activity.findViewById(R.id.accessibilityButton)!!).action)
        click(activity.findViewById(R.id.writeSettingsButton)!!).let {
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, it.action)
            // The write-settings screen is opened for this package through a package: data URI.
            assertEquals("package:com.callevik.aiassistant", it.dataString)
        }
        val found = ArrayList<View>()
        // The routines button is found by its label text rather than by an id, and exactly one
        // view must carry that text.
        activity.window.decorView.findViewsWithText(found, activity.getString(R.string.my_routines), View.FIND_VIEWS_WITH_TEXT)
        assertEquals(RoutineEditorActivity::class.java.name, click(found.single() as Button).component!!.className)
    }
}
