package com.callevik.aiassistant

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.callevik.aiassistant.commands.RoutineCommand
import com.callevik.aiassistant.databinding.ActivityRoutineEditorBinding
import com.callevik.aiassistant.databinding.DialogAddRoutineBinding
import org.json.JSONArray
import org.json.JSONObject

/** Lists the routines, adds the user's own and deletes them. RoutineCommand runs them by name. */
class RoutineEditorActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRoutineEditorBinding
    private var names: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRoutineEditorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.my_routines)

        binding.addRoutineButton.setOnClickListener { showAddDialog() }
        binding.routinesListView.setOnItemClickListener { _, _, position, _ -> showSteps(names[position]) }
        binding.routinesListView.setOnItemLongClickListener { _, _, position, _ ->
            val name = names[position]
            if (name in RoutineCommand.listUserNames(this)) confirmDelete(name)
            else toast(getString(R.string.routine_delete_hint))
            true
        }
        refresh()
    }

    private fun refresh() {
        names = RoutineCommand.listAllNames(this)
        val labels = names.map {
            if (RoutineCommand.isBuiltIn(this, it)) "$it ${getString(R.string.routine_builtin_hint)}" else it
        }
        binding.routinesListView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)
        binding.emptyText.visibility = if (names.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showSteps(name: String) {
        val steps = RoutineCommand().loadRoutine(this, name) ?: JSONArray()
        val lines = (0 until steps.length()).mapNotNull { steps.optJSONObject(it) }.mapIndexed { i, step ->
            val extra = step.keys().asSequence().filter { it != "action" }.joinToString("") { ", $it: ${step.opt(it)}" }
            "${i + 1}. ${step.optString("action")}$extra"
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.routine_steps_title, name))
            .setMessage(lines.joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun showAddDialog() {
        val dialogBinding = DialogAddRoutineBinding.inflate(layoutInflater)
        dialogBinding.actionsCheckList.adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, PICKABLE_ACTIONS)
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.add_routine)
            .setMessage(R.string.routine_pick_actions)
            .setView(dialogBinding.root)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        // Set here so that a refused save keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Stored the way RoutineCommand looks it up.
            val name = dialogBinding.routineNameEditText.text.toString().lowercase().trim()
            val checked = dialogBinding.actionsCheckList.checkedItemPositions
            val steps = JSONArray()
            PICKABLE_ACTIONS.indices.filter { checked.get(it) }
                .forEach { steps.put(JSONObject().put("action", PICKABLE_ACTIONS[it])) }
            when {
                name.isBlank() -> toast(getString(R.string.routine_name_required))
                steps.length() == 0 -> toast(getString(R.string.routine_steps_required))
                else -> {
                    saveUserRoutines(userRoutines().put(name, steps))
                    toast(getString(R.string.routine_saved, name))
                    dialog.dismiss()
                    refresh()
                }
            }
        }
    }

    private fun confirmDelete(name: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_routine_title)
            .setMessage(getString(R.string.delete_routine_message, name))
            .setPositiveButton(R.string.delete) { _, _ ->
                saveUserRoutines(userRoutines().apply { remove(name) })
                toast(getString(R.string.routine_deleted, name))
                refresh()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun userRoutines(): JSONObject =
        try { JSONObject(Prefs(this).userRoutinesJson) } catch (e: Exception) { JSONObject() }

    private fun saveUserRoutines(routines: JSONObject) {
        Prefs(this).userRoutinesJson = routines.toString()
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    companion object {
        /** Actions that run with no further words. */
        val PICKABLE_ACTIONS = listOf(
            "time", "date", "battery", "read_whatsapp", "list_reminders", "today_events",
            "clipboard_read", "flashlight", "list_apps", "back"
        )
    }
}
