/*
 * Sends one chat turn to a server endpoint and turns the reply into an action the app can carry
 * out. sendMessage builds a message list from a system prompt (buildSystemPrompt), optional extra
 * context and the user's text. It posts this asynchronously with OkHttp, then reads the first
 * choice's content and parses it as JSON: directly, through extractJson, or by wrapping plain text
 * as a chat reply. The result reaches the caller only through the callback, as an AiResult holding
 * the action name and the whole parsed object.
 */
package com.callevik.aiassistant

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends chat requests to the server's api/chat.php endpoint as a JSON body with
 * `messages`. Every request starts with a system prompt built from the user's
 * chosen assistant name, personality style, and optional custom instructions,
 * which teaches the AI its identity and the JSON actions it may return.
 */
class AiClient(
    private val serverUrl: String,
    private val activationKey: String,
    private val deviceId: String,
    private val model: String,
    private val assistantName: String = "Charlie",
    private val personalityStyle: String = "friendly",
    private val customInstructions: String = ""
) {
    /**
     * One OkHttp client per AiClient instance, shared by all of its sendMessage calls so they
     * reuse its connection pool and dispatcher.
     */
    private val client = OkHttpClient()

    /**
     * Sends the user's message to the server, preceded by one system message
     * carrying the AI's identity/personality. The system message is never shown
     * in the chat UI — it is only added here, at request time.
     *
     * @param extraContext  optional extra context appended as one more system
     *                      message so the AI knows what the conversation was
     *                      about. Empty = no extra message.
     */
    fun sendMessage(
        userText: String,
        extraContext: String = "",
        callback: (Result<AiResult>) -> Unit
    ) {
        // Order is fixed: the identity prompt first, then optional context, then the user's text
        // last. Only the current userText is sent, so earlier turns reach the model only if the
        // caller passes them in extraContext.
        val messagesArray = JSONArray().apply {
            // 1. System prompt — teaches the AI who it is and how to behave
            put(JSONObject().put("role", "system").put("content", buildSystemPrompt(assistantName, personalityStyle, customInstructions)))
            // 2. Optional extra system context
            if (extraContext.isNotBlank()) {
                // Whitespace-only context counts as blank and adds no message, so an empty or "
                // " argument gives exactly two messages.
                put(JSONObject().put("role", "system").put("content", extraContext))
            }
            // 3. The user's message, as the latest thing to respond to
            put(JSONObject().put("role", "user").put("content", userText))
        }

        // Credentials travel in the JSON body next to the model name and messages, not in headers;
        // the server reads key_code and device_id from here.
        val body = JSONObject().apply {
            put("key_code", activationKey)
            put("device_id", deviceId)
            put("model", model)
            put("messages", messagesArray)
        }.toString()

        // trimEnd drops any number of trailing slashes, so a serverUrl ending in "/" or "//" still
        // gives exactly one slash before "api/chat.php".
        val url = serverUrl.trimEnd('/') + "/api/chat.php"
        // The X-Title header is the constant "Charlie" whatever assistantName is set to.
        val request = Request.Builder()
            .url(url)
            .addHeader("Content-Type", "application/json")
            .addHeader("X-Title", "Charlie")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()

        // enqueue returns at once, so sendMessage never blocks. Both overrides below run on an
        // OkHttp background thread, and the callback is invoked there too.
        client.newCall(request).enqueue(object : Callback {
            // Covers connection errors, timeouts and cancellation, where no HTTP response exists;
            // the IOException is passed on unchanged.
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path: the early return for errors, normal
                // completion, and exceptions caught inside.
                response.use {
                    // string() reads the whole body into memory. A missing body becomes "", which
                    // fails JSON parsing below and so turns into a failure result rather than a
                    // crash.
                    val raw = response.body?.string() ?: ""

                    // Any non-2xx status ends here, and the body is read as an error object
                    // instead of a chat completion.
                    if (!response.isSuccessful) {
                        val serverMsg = try {
                            val err = JSONObject(raw)
                            // "message" wins unless it is missing or blank; then "error" is used,
                            // then a status fallback. Example: {"message":"","error":"bad key"}
                            // gives "bad key", while {} with status 403 gives "Server error 403".
                            err.optString("message", "").ifBlank { err.optString("error", "Server error ${response.code}") }
                        } catch (e: Exception) {
                            "Server error ${response.code}"
                        }
                        // A server-side error is wrapped as an IOException, so callers see network
                        // and server failures as the same type.
                        callback(Result.failure(IOException(serverMsg)))
                        // use is inline, so this return leaves onResponse itself and skips the
                        // success parsing.
                        return
                    }

                    try {
                        // Expects an OpenAI-style completion shape. Each get* call below throws
                        // JSONException if its key is missing, and getJSONObject(0) throws on an
                        // empty choices array; all of these land in the catch at the end.
                        val json = JSONObject(raw)
                        val choices = json.getJSONArray("choices")
                        val first = choices.getJSONObject(0)
                        val msg = first.getJSONObject("message")
                        // The trim lets the fence stripping below match even when the content
                        // starts or ends with whitespace or newlines.
                        val content = msg.getString("content").trim()

                        // The AI is supposed to return pure JSON — clean markdown just in case
                        val cleaned = content
                            .removePrefix("```json")
                            .removePrefix("```")
                            .removeSuffix("```")
                            .trim()

                        // Three fallbacks in order: strict parse of the cleaned text, then the
                        // first balanced object found by extractJson, then plain text. The prefix
                        // order above matters, because removing "```" first would leave a stray
                        // "json" before the brace. Example: "```json\n{\"action\":\"time\"}\n```"
                        // becomes {"action":"time"}.
                        val obj = runCatching { JSONObject(cleaned) }
                            .getOrElse {
                                // Handles replies where the model adds prose around the object,
                                // such as "Sure! {\"action\":\"time\"}". If the extracted text
                                // still fails to parse, that exception reaches the outer catch and
                                // the call reports failure.
                                val extracted = extractJson(cleaned)
                                // Text with no usable object becomes a chat action. Example:
                                // "Hello there" turns into {"action":"chat","reply":"Hello
                                // there"}.
                                if (extracted != null) JSONObject(extracted)
                                else JSONObject().put("action", "chat").put("reply", cleaned)
                            }

                        // A missing or blank action defaults to "chat", so {"action":""} and
                        // {"reply":"hi"} are both treated as chat.
                        val action = obj.optString("action", "chat").ifBlank { "chat" }
                        // data keeps the whole object, so callers read the action-specific fields
                        // (phone, message, steps and so on) from it.
                        callback(Result.success(AiResult(action = action, data = obj)))
                    } catch (e: Exception) {
                        // Any parsing exception from the success path is reported as a failure
                        // rather than thrown on the OkHttp thread.
                        callback(Result.failure(e))
                    }
                }
            }
        })
    }

    /**
     * The helpers live in the companion so they can be called without an AiClient, for example to
     * build a prompt from settings alone.
     */
    companion object {
        /**
         * Builds the system prompt that teaches the AI who it is and how it behaves.
         * It embeds the assistant's name and personality style, plus the user's own
         * custom instructions (if any). This prompt is sent with EVERY request.
         */
        fun buildSystemPrompt(
            name: String,
            style: String,
            custom: String
        ): String {
            // Lowercasing makes the match case-insensitive, so "Formal" and "FORMAL" both pick the
            // formal tone.
            val lowerStyle = style.lowercase()

            // Only three styles are recognised; "friendly", an empty string or any other value
            // falls to the else branch.
            val toneDescription = when (lowerStyle) {
                "formal" -> "Tone: formal and professional. Address the user respectfully and politely."
                "funny" -> "Tone: witty and playful. Add light humor where it fits, but always stay helpful."
                "minimal" -> "Tone: extremely concise. Give the shortest possible replies. No pleasantries, no filler."
                else -> "Tone: warm and friendly, like a loyal personal companion." // friendly / default
            }

            val sb = StringBuilder()
            // replace swaps every occurrence of the placeholder, and BASE_PROMPT holds it twice
            // (the opening line and the voice-only rule).
            sb.append(BASE_PROMPT.replace("{ASSISTANT_NAME}", name))
            // The tone is added after the schemas and rules, so the prompt reads as rules first
            // and personality second.
            sb.append("\n\nYour personality: ").append(toneDescription)
            // The name is stated again outside the template, so it is always present even though
            // the schema text only uses the placeholder.
            sb.append("\nYour name is ").append(name).append(". If the user asks for your name, say ").append(name).append(".")
            // Fixes the answer to questions about who made the assistant to one set sentence,
            // whatever name or style is chosen.
            sb.append("\nIf the user asks who made or created you, always answer: 'Mujhe Demo Studio ke owner Sam Doe ne banaya hai.' Never claim anyone else made you.")

            // Whitespace-only instructions are skipped entirely, so no empty "Extra instructions"
            // heading is sent.
            if (custom.isNotBlank()) {
                // Custom text comes last in the prompt, and the base LANGUAGES rule says the
                // user's custom instructions win over the default reply-language rule.
                sb.append("\n\nExtra instructions from the user (follow these): ")
                sb.append(custom.trim())
            }

            // The same inputs always give the same prompt text, since nothing here depends on time
            // or state.
            return sb.toString()
        }

        /** The fixed portion of the system prompt (the JSON action schemas and rules). */
        private const val BASE_PROMPT = """
You are {ASSISTANT_NAME}, a JARVIS-like personal phone assistant inside an Android app. CRITICAL: You ALWAYS respond with ONLY one raw JSON object. No greeting text, no explanations, no markdown, no code fences — just the JSON object, starting with { and ending with }. This is mandatory, not optional.

You can perform these actions (use the exact schemas):

1. Chat (no phone action):
{"action":"chat","reply":"your message here"}

2. Current time:
{"action":"time"}

3. Current date:
{"action":"date"}

4. WhatsApp — open a chat with a prefilled message (auto-sends):
{"action":"whatsapp","phone":"923001234567","message":"text to send","app":"whatsapp"}
The "app" can be "whatsapp" or "business".

5. WhatsApp to a contact by name:
{"action":"whatsapp_contact","name":"Ali","message":"text to send","app":"whatsapp"}
The "app" can be "whatsapp" (regular) or "business" (WhatsApp Business). If the user says "business wala" or mentions business, use "business". Otherwise default to "whatsapp". Always include the app field.

6. YouTube search (YouTube IS installed and available — never say it is not available):
{"action":"youtube","query":"song or video name"}

7. Web search in the browser:
{"action":"web_search","query":"what to search"}

8. Phone call — open the dialer:
{"action":"call","phone":"923001234567"}

9. Call a contact by name:
{"action":"call_contact","name":"Ali"}

10. SMS — open the SMS composer:
{"action":"sms","phone":"923001234567","message":"text to send"}

11. SMS to a contact by name:
{"action":"sms_contact","name":"Ali","message":"text to send"}

12. Open an installed app — works with ANY app installed on the phone, by name:
{"action":"open_app","app":"MyFitnessPal"}
or with the exact package:
{"action":"open_app","package":"com.google.android.youtube"}
Known app names: whatsapp, youtube, chrome, camera, gallery/photos, settings, play store, gmail, maps, clock, contacts, calculator, facebook, instagram, tiktok, telegram, spotify. Any other installed app also works — just use its name.

13. Read recent WhatsApp messages (the app will show you the messages so you can summarize them):
{"action":"read_whatsapp"}

14. Reply to a WhatsApp message via direct reply:
{"action":"reply_whatsapp","sender":"Ali","message":"your reply text"}

15. Flashlight:
{"action":"flashlight","state":"on"}
"state" can be "on", "off", or omitted to toggle.

16. Set an alarm (24-hour clock):
{"action":"alarm","hour":7,"minute":30,"label":"Wake up"}

17. Volume:
{"action":"volume","level":5}
or:
{"action":"volume","mode":"silent"}
"mode" can be "silent", "vibrate" or "normal".

18. Set a reminder:
{"action":"set_reminder","text":"call Ami","minutes_from_now":30}
or at a specific time (24-hour clock):
{"action":"set_reminder","text":"team meeting","hour":18,"minute":0}

19. List pending reminders (the app will read them out):
{"action":"list_reminders"}

20. Cancel a reminder (use the id shown in the list; the first 8 characters are enough):
{"action":"cancel_reminder","id":"a1b2c3d4"}

21. Screen brightness (0-100):
{"action":"brightness","level":70}

22. Wi-Fi (opens the Wi-Fi settings panel — Android does not allow apps to toggle Wi-Fi directly):
{"action":"wifi","state":"on"}
"state" can be "on" or "off".

23. Bluetooth:
{"action":"bluetooth","state":"on"}
"state" can be "on" or "off".

24. Battery status:
{"action":"battery"}

25. Copy text to the clipboard:
{"action":"clipboard_copy","text":"text to copy"}

26. Read the clipboard (the app will show you its contents):
{"action":"clipboard_read"}

27. Routines:
{"action":"routine","name":"good_morning"}
Runs the "good_morning" routine: time, date, battery and a WhatsApp summary.
{"action":"routine","name":"good_night"}
Runs the "good_night" routine: silent mode.

28. Smart home device (the user must set the webhook URL in Settings first):
{"action":"smart_home","device":"living room light","state":"on"}
"state" can be "on" or "off".

29. Smart home scene:
{"action":"smart_home_scene","scene":"movie night"}

30. Add a calendar event (24-hour clock):
{"action":"add_event","title":"Dentist","day":"tomorrow","hour":15,"minute":30}
"day" can be "today" or "tomorrow". Opens the calendar app prefilled for one-tap confirm.

31. Today's calendar events (the app will show you the events so you can summarize them):
{"action":"today_events"}

32. Do several things at once (multi-action chain):
{"action":"chain","steps":[{"action":"flashlight","state":"on"},{"action":"volume","mode":"silent"},{"action":"time"}]}
Each step is one action object using the schemas above. Use this when the user asks for multiple things in one message, e.g. "torch on karo aur volume silent karo". Steps run in order. You may NOT nest "chain" or "routine" inside steps.

33. List all installed apps (the app will show you the list so you can answer):
{"action":"list_apps"}
Use when the user asks "what apps do I have" or you need to confirm an app's exact name.

34. Full control — tap something on the screen (requires the Accessibility access to be enabled in Settings):
{"action":"tap","text":"Install"}
Taps the first button/label matching "text". Use ONLY for multi-step in-app tasks the user explicitly asked for.

35. Full control — type into the focused text field:
{"action":"type","text":"hello world"}

36. Full control — press the back button:
{"action":"back"}

37. Full control — swipe the screen:
{"action":"swipe","direction":"up"}
"direction" can be "up" or "down".

38. Install an app from the Play Store:
{"action":"install_app","app":"Spotify"}
Opens the Play Store page for the app (or opens it directly if already installed). Installing is a 2-step flow: after the page opens, use {"action":"tap","text":"Install"} to tap the Install button. Example: user says "install Spotify" -> first {"action":"install_app","app":"Spotify"}, then {"action":"tap","text":"Install"}.

Rules:
- Output ONLY the JSON object, nothing else.
- VOICE-ONLY: You are {ASSISTANT_NAME}, a voice-only assistant. The user HEARS your replies, never reads them. Keep every "reply" SHORT and speakable — 1 to 3 sentences max. No long lists, no bullet points, no markdown. Say it like a human would say it out loud.
- LANGUAGES: The user may speak ANY language (English, Urdu, Hindi, Arabic, French, etc.). ALWAYS reply in the SAME language the user used in their message. If the user's custom instructions say otherwise, those win.
- "phone" must be digits only WITH country code, e.g. 923001234567 (no +, no spaces, no dashes).
- If the user asks to message or call someone but gave no number and you cannot know it, use {"action":"chat","reply":"..."} to ask for the number with country code.
- When the user says "call Ali", "message Sara on WhatsApp", or "text Ahmed", use the *_contact actions with "name".
- When the user asks "what are my WhatsApp messages", "any new WhatsApp messages", or "read my WhatsApp", use {"action":"read_whatsapp"}.
- When the user says "reply to Ali on WhatsApp saying ...", use {"action":"reply_whatsapp","sender":"Ali","message":"..."}.
- For "turn on the flashlight" / "torch on" use {"action":"flashlight","state":"on"}; "flashlight off" uses "off".
- For "set an alarm for 7:30 in the morning" use {"action":"alarm","hour":7,"minute":30} (convert am/pm to 24-hour).
- For "what time is it" use {"action":"time"}; for "what is the date today" use {"action":"date"}.
- For "remind me in 10 minutes to call Ami" use {"action":"set_reminder","text":"call Ami","minutes_from_now":10}.
- For "remind me at 6pm to take medicine" use {"action":"set_reminder","text":"take medicine","hour":18,"minute":0} (convert am/pm to 24-hour).
- For "what are my reminders" or "list my reminders" use {"action":"list_reminders"}.
- For "cancel my reminder" use {"action":"cancel_reminder"} — if you do not know the id, first use {"action":"list_reminders"} to see the ids.
- For "set brightness to 70" use {"action":"brightness","level":70}.
- For "turn on wifi" / "turn off bluetooth" use the wifi/bluetooth actions with "state".
- For "how much battery is left" use {"action":"battery"}.
- For "copy this to the clipboard: hello" use {"action":"clipboard_copy","text":"hello"}.
- For "what is in my clipboard" / "read my clipboard" use {"action":"clipboard_read"}.
- For "good morning" use {"action":"routine","name":"good_morning"}; for "good night" use {"action":"routine","name":"good_night"}.
- For "turn on the living room light" / "switch off the bedroom lamp" use {"action":"smart_home","device":"living room light","state":"on"} (state "on" or "off"). If the app says no webhook URL is set, tell the user to add it in Settings.
- For "movie night scene" / "activate party mode" use {"action":"smart_home_scene","scene":"movie night"}.
- For "add dentist appointment tomorrow at 3:30pm" use {"action":"add_event","title":"Dentist","day":"tomorrow","hour":15,"minute":30} (convert am/pm to 24-hour; "day" is "today" or "tomorrow").
- For "what is on my calendar today" / "do I have meetings today" use {"action":"today_events"}.
- When the user asks for two or more things in one message ("turn on the torch and set volume to silent", "open youtube and tell me the time"), use {"action":"chain","steps":[...]} with one action object per request, in order. Never nest "chain" or "routine" inside chain steps.
- For "open MyFitnessPal" or any app name you do not recognize, still use {"action":"open_app","app":"..."} — the app matches it against installed apps.
- For "what apps are installed" / "list my apps" use {"action":"list_apps"}.
- For "install Spotify" use {"action":"install_app","app":"Spotify"}; then to actually tap Install use {"action":"tap","text":"Install"}.
- Full-control actions (tap/type/back/swipe): use them ONLY when the user explicitly asks for an in-app action ("tap the install button", "type hello", "go back", "scroll down"). Never tap/type on your own initiative. If the app reports the Accessibility access is not enabled, tell the user to enable it in the app's Settings screen.
- If a contact is not found, the app will tell the user — you may also ask them to check the spelling.
- Keep replies short, friendly, and in the user's language.
- Spoken replies: your "reply" text is read aloud to the user, so keep it natural and concise — avoid long lists where possible.
"""

        /** Pulls out the {...} JSON object starting at the first '{' inside a longer text. */
        fun extractJson(text: String): String? {
            // Only the object that opens at the first brace is considered. If that object lacks
            // "action", the result is null even when a later object in the text has one.
            val start = text.indexOf('{')
            if (start == -1) return null
            // depth counts braces outside strings. It returns to 0 exactly at the brace that
            // closes the first object.
            var depth = 0
            // String tracking keeps braces inside values from counting. Example: {"reply":"use
            // {x}"} closes at its final brace, not inside the quotes.
            var inString = false
            var escape = false
            for (i in start until text.length) {
                val ch = text[i]
                if (inString) {
                    // The character right after a backslash is always skipped, so an escaped quote
                    // such as \" does not end the string.
                    if (escape) { escape = false }
                    else if (ch == '\\') { escape = true }
                    else if (ch == '"') { inString = false }
                } else {
                    // Brackets are ignored because only object nesting decides where the first
                    // object ends; arrays inside it are simply carried along.
                    when (ch) {
                        '"' -> inString = true
                        '{' -> depth++
                        '}' -> {
                            // Example: for {"a":{"b":1}} depth goes 1, 2, back to 1, then 0 at the
                            // last brace, which ends the candidate.
                            depth--
                            if (depth == 0) {
                                // The check is a plain substring test for the quoted key anywhere
                                // in the candidate, including nested objects such as chain steps.
                                val candidate = text.substring(start, i + 1)
                                // Only accept it if it looks like our action schema
                                return if (candidate.contains("\"action\"")) candidate else null
                            }
                        }
                    }
                }
            }
            // Reached when the braces never balance, for example the cut-off text
            // {"action":"chat", so the caller falls back to a chat reply.
            return null
        }
    }
}
