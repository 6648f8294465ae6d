package com.callevik.aiassistant

import androidx.appcompat.app.AppCompatActivity
import com.callevik.aiassistant.commands.CommandRegistry

/**
 * Thin wrapper around [CommandRegistry] so callers only need to pass the parsed [AiResult]
 * and get back the registry's reply.
 */
class CommandExecutor(activity: AppCompatActivity) {

    /**
     * Each executor owns its own registry bound to the given activity.
     */
    private val registry = CommandRegistry(activity)

    /**
     * Only action and data are passed on.
     */
    fun execute(result: AiResult): String = registry.execute(result.action, result.data)
}
