/*
 * Checks the rule-based helpers in isolation, with no screens involved. The first test covers the
 * offline phrase parser, in which earlier rules win over later ones. The second covers preference
 * defaults, the clamping and fallbacks applied when values are read back, and clearing the
 * activation. The last two cover name matching for contacts and launcher apps, where an exact
 * match beats a prefix match, which beats a contained match. Contacts come from FakeProvider's
 * fixed rows and apps from resolve infos added to the shadow package manager.
 */
package com.callevik.aiassistant

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on: offline parsing, preferences, contact and app matching. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun offlineParserRulesInTheirOrder() {
        // Compares the JSON's string form, so both the values and the key order of the parsed
        // command must match exactly.
        fun parse(text: String) = OfflineParser.parse(text)?.toString()
        // The phrase also mentions an alarm, yet the result is time, showing that the earlier rule
        // takes precedence.
        assertEquals("""{"action":"time"}""", parse("Set an alarm, what TIME is it"))
        assertEquals("""{"action":"date"}""", parse("aaj ki tareekh"))
        assertEquals("""{"action":"flashlight","state":"off"}""", parse("torch band karo"))
        assertEquals("""{"action":"flashlight","state":"on"}""", parse("light please"))
        assertEquals("""{"action":"volume","mode":"silent"}""", parse("volume mute"))
        assertEquals("""{"action":"volume","mode":"normal"}""", parse("awaz normal"))
        // The text contains "mute" as a substring but still maps to normal, so the plain mute rule
        // does not catch it first.
        assertEquals("""{"action":"volume","mode":"normal"}""", parse("volume unmute karo"))
        assertEquals("""{"action":"bluetooth","state":"off"}""", parse("bluetooth disable"))
        assertEquals("""{"action":"brightness","level":100}""", parse("brightness full"))
        assertEquals("""{"action":"hotword","state":"off"}""", parse("charlie stop"))
        // The trailing particle is dropped from the name and each word of the name comes back
        // capitalised.
        assertEquals("""{"action":"call_contact","name":"Ali Khan"}""", parse("call ali khan ko"))
        assertEquals("""{"action":"open_app","app":"youtube"}""", parse("YouTube kholo"))
        // An app name without a verb, and a call verb without a name, both parse to null, as do
        // blank and unrelated text.
        assertNull(parse("youtube"))
        assertNull(parse("call karo"))
        assertNull(parse("   "))
        assertNull(parse("sing me a song"))
    }

    @Test
    fun prefsDefaultsClampsAndFallbacks() {
        val p = Prefs(app)
        // Defaults: replies spoken, hotword off, briefing at 8:00 and an auto-reply delay of 3
        // minutes.
        assertEquals(listOf(true, false, 8, 0, 3), listOf(p.speakReplies, p.hotwordEnabled, p.briefingHour, p.briefingMinute, p.autoReplyDelayMinutes))
        assertEquals(listOf(Prefs.DEFAULT_MODEL, "Charlie", "friendly", "en", Prefs.DEFAULT_SERVER_URL, "{}", "[]"),
            listOf(p.model, p.assistantName, p.personalityStyle, p.voiceLocale, p.serverUrl, p.userRoutinesJson, p.chatHistoryJson))
        // The delay is kept within 1..30 when read back: 45 reads as 30 and 0 reads as 1.
        p.autoReplyDelayMinutes = 45
        assertEquals(30, p.autoReplyDelayMinutes)
        p.autoReplyDelayMinutes = 0
        assertEquals(1, p.autoReplyDelayMinutes)
        // A blank name, the given model id and the given server URL each read back as their
        // defaults rather than as the stored values.
        p.assistantName = " "
        assertEquals("Charlie", p.assistantName)
        p.model = "anthropic/claude-3.5-sonnet"
        assertEquals(Prefs.DEFAULT_MODEL, p.model)
        p.serverUrl = "https://retired-host.example/app"
        assertEquals(Prefs.DEFAULT_SERVER_URL, p.serverUrl)
        p.activationKey = "K"
        p.activated = true
        p.clearActivation()
        assertEquals("" to false, p.activationKey to p.activated)
    }

    @Test
    fun contactMatchPrefersExactThenPrefixThenContains() {
        // Serves six fixed rows for the contacts authority, including a row with a null number and
        // a row with a null name; the match must cope with both.
        FakeProvider.serve("com.android.contacts",
            mapOf("display_name" to "Khalid Ali", "data1" to "111"),
            mapOf("display_name" to "Alina", "data1" to "222"),
            mapOf("display_name" to "ali", "data1" to "+92 (333) 3"),
            mapOf("display_name" to "Alia", "data1" to "444"),
            mapOf("display_name" to "Bilal", "data1" to null),
            mapOf("display_name" to null, "data1" to "666"))
        // An exact match ignores padding and case, and the number keeps only its digits: "+92
        // (333) 3" becomes "923333".
        assertEquals("923333", ContactHelper.getPhoneNumber(app, " ALI "))
        // Several rows start with "al"; the answer comes from the earliest such row in provider
        // order.
        assertEquals("222", ContactHelper.getPhoneNumber(app, "al"))
        // Only a contained match fits here, since "lid" appears inside a name but starts none.
        assertEquals("111", ContactHelper.getPhoneNumber(app, "lid"))
        // A name whose matching row has no number yields null, as do an unknown name and a blank
        // query.
        assertNull(ContactHelper.getPhoneNumber(app, "bilal"))
        assertNull(ContactHelper.getPhoneNumber(app, "zed"))
        assertNull(ContactHelper.getPhoneNumber(app, " "))
    }

    @Test
    fun appMatchingRunsExactThenPrefixThenContains() {
        // Registers three launcher entries whose labels overlap, so each matching tier can be told
        // apart.
        for ((label, pkg) in listOf("Google Maps" to "com.google.maps", "Maps" to "com.maps", "Mapper" to "com.mapper")) {
            shadowOf(app.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply {
                    nonLocalizedLabel = label
                    activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
                })
        }
        // The padded query matches one label exactly, and that label wins over the longer labels
        // that merely contain it.
        assertEquals("Maps", AppHelper.findApp(app, " maps ")?.name)
        // With no exact match, the prefix tier returns "Mapper" even though "Maps" also starts
        // with the query.
        assertEquals("Mapper", AppHelper.findApp(app, "map")?.name)
        assertEquals("Google Maps", AppHelper.findApp(app, "ogle")?.name)
        assertNull(AppHelper.findApp(app, ""))
        // The known-package lookup ignores case and finds a known name inside a longer phrase;
        // unknown or one-letter input gives null.
        assertEquals("com.spotify.music", AppHelper.knownPackage("Spotify"))
        assertEquals("com.whatsapp", AppHelper.knownPackage("my whatsapp business"))
        assertNull(AppHelper.knownPackage("qqq"))
        assertNull(AppHelper.knownPackage("Firefox"))
        assertNull(AppHelper.knownPackage("a"))
        assertTrue(AppHelper.isInstalled(app, app.packageName))
        assertFalse(AppHelper.isInstalled(app, "com.not.there"))
    }
}
