/*
 * Pairs an action name with its JSON data payload.
 */
package com.callevik.aiassistant

import org.json.JSONObject

data class AiResult(val action: String, val data: JSONObject)
