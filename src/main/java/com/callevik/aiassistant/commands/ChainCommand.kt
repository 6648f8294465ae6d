package com.callevik.aiassistant.commands

import android.app.Activity
import android.content.Context
import org.json.JSONObject

/**
 * Runs a batch of other actions in one go, in order. The AI sends a "steps" array
 * of objects, each carrying its own `action` field and parameters.
 *
 * Steps are dispatched through the CommandRegistry by their `action` field;
 * nested "chain" and "routine" steps are skipped.
 */
class ChainCommand : JarvisCommand {
    override val action = "chain"

    override fun execute(params: JSONObject, context: Context): String {
        val steps = params.optJSONArray("steps") ?: return "The chain has no steps."
        // Steps run through a CommandRegistry, which needs an Activity, so other contexts are
        // refused.
        if (context !is Activity) return "Chained actions need the app screen to run."
        if (steps.length() == 0) return "The chain has no steps."

        val registry = CommandRegistry(context)
        val results = mutableListOf<String>()

        for (i in 0 until steps.length()) {
            val step = steps.optJSONObject(i) ?: continue
            val stepAction = step.optString("action")
            // Nested chain and routine steps are skipped so a chain cannot recurse. Blank actions
            // and non-object entries are dropped too.
            if (stepAction.isBlank() || stepAction.equals("chain", true) ||
                stepAction.equals("routine", true)) continue
            results.add(registry.execute(stepAction, step))
        }

        // Empty when every step was skipped.
        return if (results.isEmpty()) "Nothing to do in that chain."
        else "Done:\n" + results.joinToString("\n")
    }
}
