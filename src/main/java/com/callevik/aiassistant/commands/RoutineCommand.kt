/*
 * Runs a named routine, which is a JSON array of step objects. Each step's "action" is dispatched
 * through a fresh CommandRegistry, and the replies are joined under a header. Steps come from user
 * routines stored in Prefs first, then from the bundled routines.json asset. The companion helpers
 * list names and check built-in status from the same two sources. Running a routine needs an
 * Activity context.
 */
package com.callevik.aiassistant.commands

import android.app.Activity
import android.content.Context
import com.callevik.aiassistant.Prefs
import org.json.JSONArray
import org.json.JSONObject

class RoutineCommand : JarvisCommand {
    override val action = "routine"

    override fun execute(params: JSONObject, context: Context): String {
        // The name is lowercased before lookup, so stored routine keys only match when they are
        // lowercase.
        val name = params.optString("name").lowercase().trim()
        if (name.isBlank()) return "Which routine should I run?"

        val steps = loadRoutine(context, name)
            ?: return "I don't know a routine called \"$name\"."

        if (context !is Activity)
            return "Routines need the app screen to run."

        val registry = CommandRegistry(context)
        val results = mutableListOf<String>()
        for (i in 0 until steps.length()) {
            val step = steps.optJSONObject(i) ?: continue
            val actionName = step.optString("action")
            // Steps without an action, or that name "routine", are skipped so a routine cannot
            // start itself or another routine; the whole step object is passed on as that
            // command's params.
            if (actionName.isBlank() || actionName.equals("routine", ignoreCase = true)) continue
            results.add(registry.execute(actionName, step))
        }
        // Reached when the array is empty or every step was skipped.
        if (results.isEmpty()) return "The \"$name\" routine has no steps."

        val header = when (name) {
            "good_morning" -> "Good morning! Here is your briefing:\n"
            "good_night"   -> "Good night! Sleep well.\n"
            else           -> "Routine \"$name\" done:\n"
        }
        return header + results.joinToString("\n")
    }

    // User-defined routines take precedence over the bundled ones.
    fun loadRoutine(context: Context, name: String): JSONArray? {
        try {
            // Malformed or empty stored JSON throws and falls through to the asset, and a user
            // routine with a built-in's name shadows it.
            val user = JSONObject(Prefs(context).userRoutinesJson)
            user.optJSONArray(name)?.let { return it }
        } catch (_: Exception) {}
        return try {
            context.assets.open("routines.json").bufferedReader().use { r ->
                JSONObject(r.readText()).optJSONArray(name)
            }
        } catch (e: Exception) { null }
    }

    companion object {
        fun listUserNames(context: Context): List<String> = try {
            val obj = JSONObject(Prefs(context).userRoutinesJson)
            val out = mutableListOf<String>()
            val it = obj.keys(); while (it.hasNext()) out.add(it.next())
            out
        } catch (e: Exception) { emptyList() }

        fun listAllNames(context: Context): List<String> {
            // The insertion-ordered set lists asset names first and drops a user name that
            // duplicates a built-in.
            val seen = linkedSetOf<String>()
            try {
                context.assets.open("routines.json").bufferedReader().use { r ->
                    val obj = JSONObject(r.readText())
                    val it = obj.keys(); while (it.hasNext()) seen.add(it.next())
                }
            } catch (_: Exception) {}
            try {
                val obj = JSONObject(Prefs(context).userRoutinesJson)
                val it = obj.keys(); while (it.hasNext()) seen.add(it.next())
            } catch (_: Exception) {}
            return seen.toList()
        }

        /**
         * Only the asset is checked, so this stays true for a built-in name even when a user
         * routine overrides it.
         */
        fun isBuiltIn(context: Context, name: String): Boolean = try {
            context.assets.open("routines.json").bufferedReader().use { r ->
                JSONObject(r.readText()).has(name)
            }
        } catch (e: Exception) { false }
    }
}
