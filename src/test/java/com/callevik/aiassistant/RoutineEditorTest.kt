/*
 * Drives the routine editor screen through its list and add dialog and checks the results through
 * toasts, stored preferences and the list adapter's labels. The first test then runs the saved
 * routine by voice against a local server that answers with a routine action, and deletes it
 * again. The second test runs the bundled routines straight through the command registry. Stored
 * routines live as JSON in the preferences, and the tests use that JSON as the shared state
 * between the editor and the command side.
 */
package com.callevik.aiassistant

import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.callevik.aiassistant.commands.CommandRegistry
import org.json.JSONObject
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
class RoutineEditorTest {

    private fun RoutineEditorActivity.list() = findViewById<ListView>(R.id.routinesListView)!!
    /**
     * Builds labels from each adapter item's toString, so built-in routines appear with the "
     * (built-in)" suffix that the assertions match on.
     */
    private fun RoutineEditorActivity.labels() = list().adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun routineAddedInTheEditorRunsByNameAndADeletedOneIsGone() {
        // The queued chat answer names the routine with a capital letter, while the editor stores
        // it lowercased, so running it relies on the name lookup ignoring case.
        val server = server(chatAnswer("""{"action":"routine","name":"Evening"}"""))
        activated(server.url("/").toString()).speakReplies = false
        val editor = Robolectric.buildActivity(RoutineEditorActivity::class.java).setup().get()
        assertEquals(listOf("good_morning (built-in)", "good_night (built-in)"), editor.labels())
        assertEquals(View.GONE, editor.findViewById<View>(R.id.emptyText)!!.visibility)

        editor.findViewById<View>(R.id.addRoutineButton)!!.performClick()
        val dialog = latestDialog()
        val save = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // The first Save with nothing filled in is refused for the name, and the second, with a
        // name but no steps, is refused for the steps. In both cases the dialog stays open.
        save.performClick()
        assertEquals(editor.getString(R.string.routine_name_required), ShadowToast.getTextOfLatestToast())
        // The padded, capitalised name comes back as "evening" in the toast and the JSON, so the
        // name is trimmed and lowercased on save.
        dialog.findViewById<TextView>(R.id.routineNameEditText)!!.text = " Evening "
        save.performClick()
        assertEquals(editor.getString(R.string.routine_steps_required), ShadowToast.getTextOfLatestToast())
        val checks = dialog.findViewById<ListView>(R.id.actionsCheckList)!!
        checks.setItemChecked(RoutineEditorActivity.PICKABLE_ACTIONS.indexOf("time"), true)
        checks.setItemChecked(RoutineEditorActivity.PICKABLE_ACTIONS.indexOf("date"), true)
        save.performClick()
        assertEquals("Routine \"evening\" saved.", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
        // The stored JSON maps the name to a list of step objects; time comes before date,
        // matching the order of the checked actions.
        assertEquals("""{"evening":[{"action":"time"},{"action":"date"}]}""", Prefs(app).userRoutinesJson)
        assertTrue("evening" in editor.labels())

        micReady()
        val voice = openVoice()
        voice.say("run my evening routine")
        waitUntil { voice.status().startsWith("Routine \"evening\" done:\nThe time is") }
        assertTrue(voice.status().contains("\nToday is "))

        val list = editor.list()
        // Position 2 is the third row, which is the user routine after the two built-ins; clicking
        // it opens a dialog listing its steps.
        list.performItemClick(null, 2, 0)
        assertEquals("Steps of \"evening\"", ShadowDialog.getShownDialogs().last().let { titleOf(it) })
        // Long-pressing a built-in only shows a hint toast and does not offer deletion.
        list.onItemLongClickListener.onItemLongClick(list, null, editor.labels().indexOf("good_night (built-in)"), 0)
        assertEquals(editor.getString(R.string.routine_delete_hint), ShadowToast.getTextOfLatestToast())
        list.onItemLongClickListener.onItemLongClick(list, null, editor.labels().indexOf("evening"), 0)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Drains the main looper so the work that follows the confirmed deletion runs before the
        // toast and preferences are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Routine \"evening\" deleted.", ShadowToast.getTextOfLatestToast())
        assertEquals("{}", Prefs(app).userRoutinesJson)
        assertFalse("evening" in editor.labels())
        assertTrue(CommandRegistry(voice).execute("routine", JSONObject().put("name", "evening")).startsWith("I don't know"))
    }

    private fun titleOf(dialog: android.app.Dialog): String =
        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test
    fun goodMorningAndGoodNightRunFromTheBundledRoutines() {
        // The activation screen is only a Context for the registry here; no server or activation
        // is set up.
        val activity = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        val registry = CommandRegistry(activity)
        val morning = registry.execute("routine", JSONObject().put("name", "good_morning"))
        assertTrue(morning, morning.startsWith("Good morning! Here is your briefing:\nThe time is"))
        // No messages were captured in this test, so the morning briefing ends with its
        // no-messages line.
        assertTrue(morning, morning.endsWith("\nNo recent WhatsApp messages."))
        assertEquals("Good night! Sleep well.\nVolume mode set to silent.",
            registry.execute("routine", JSONObject().put("name", "good_night")))
        // The good_night routine's volume step really changes the ringer mode on the shadowed
        // audio service.
        assertEquals(AudioManager.RINGER_MODE_SILENT, app.getSystemService(AudioManager::class.java)!!.ringerMode)
        // Without a name argument, the routine action answers with a question rather than failing.
        assertEquals("Which routine should I run?", registry.execute("routine", JSONObject()))
    }
}
