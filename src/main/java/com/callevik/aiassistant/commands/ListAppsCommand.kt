/*
 * Returns AppHelper's formatted list of installed apps under a heading, without reading any
 * parameters.
 */
package com.callevik.aiassistant.commands

import android.content.Context
import com.callevik.aiassistant.AppHelper
import org.json.JSONObject

class ListAppsCommand : JarvisCommand {
    override val action = "list_apps"

    override fun execute(params: JSONObject, context: Context): String {
        return "Installed apps:\n" + AppHelper.formatForAi(context)
    }
}
