/*
 * Drives the activation screen under Robolectric by typing a server URL and key, clicking Activate
 * and reading the status line once it has moved past the checking message. The tests cover several
 * paths. The launcher must send a fresh install to activation. The key must be trimmed,
 * upper-cased and sent with the device id and name. A server refusal, an unparsable body or an
 * unreachable server must leave the app unactivated. Blank fields must raise toasts, and the link
 * views must start the expected intents.
 */
package com.callevik.aiassistant

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivationActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so its views are inflated and
     * click handlers are bound before a test touches them.
     */
    private fun open() = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()

    /**
     * Fills both fields, clicks Activate, then waits until the status text is no longer the
     * checking string, because the outcome arrives later than the click. It returns that final
     * status text, which the tests compare with the server's message or an error string.
     */
    private fun ActivationActivity.activate(url: String, key: String): String {
        findViewById<EditText>(R.id.serverUrlEditText)!!.setText(url)
        findViewById<EditText>(R.id.keyEditText)!!.setText(key)
        findViewById<TextView>(R.id.activateButton)!!.performClick()
        val status = findViewById<TextView>(R.id.statusText)!!
        waitUntil { status.text != getString(R.string.activation_checking) }
        return status.text.toString()
    }

    @Test
    fun launcherOpensTheActivationScreenOnAFreshInstall() {
        // Resolves the launcher activity of this package; single() fails the test if the manifest
        // declares none or more than one.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
        assertEquals(VoiceActivity::class.java.name, launcher)
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launcher) as Class<Activity>).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(ActivationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun activatePostsKeyAndDeviceAndShowsTheServersRefusal() {
        // The status has error code 403 and the body carries ok false with a message, and the
        // status line must show that message verbatim.
        val server = server(validate = MockResponse().setResponseCode(403).setBody("""{"ok":false,"message":"Key expired"}"""))
        val activity = open()
        // The key " ab-12 " reaches the server as "AB-12", so surrounding spaces are trimmed and
        // letters upper-cased before posting.
        assertEquals("Key expired", activity.activate(server.url("/").toString(), " ab-12 "))
        val sent = JSONObject(server.bodies("/api/validate.php").single())
        assertEquals("AB-12", sent.getString("key_code"))
        assertEquals(DeviceInfo.deviceId(app), sent.getString("device_id"))
        assertEquals(DeviceInfo.deviceName(), sent.getString("device_name"))
        assertFalse(Prefs(app).activated)
        // The button must be enabled again after a failed attempt so the user can retry.
        assertTrue(activity.findViewById<TextView>(R.id.activateButton)!!.isEnabled)
    }

    @Test
    fun networkFailureOrABadBodyShowTheNetworkError() {
        // An HTML body under the default 200 status cannot be read as JSON, and it is shown as the
        // network error formatted with "bad server response".
        val badBody = server(validate = MockResponse().setBody("<html>oops</html>"))
        val activity = open()
        assertEquals(activity.getString(R.string.activation_net_error, "bad server response"),
            activity.activate(badBody.url("/").toString(), "KEY"))
        // The server is shut down before use, so its URL points at a port that refuses connections
        // and the request itself fails.
        val down = server().apply { shutdown() }
        // Only the start of the message is checked; the rest is not asserted.
        assertTrue(activity.activate(down.url("/").toString(), "KEY").startsWith("Could not reach the server"))
        assertFalse(Prefs(app).activated)
    }

    @Test
    fun blankUrlOrKeyAsksForItWithAToast() {
        val activity = open()
        activity.findViewById<EditText>(R.id.serverUrlEditText)!!.setText(" ")
        activity.findViewById<TextView>(R.id.activateButton)!!.performClick()
        // The URL is validated before the key: with both blank, only the URL prompt appears.
        assertEquals("Please enter the server URL.", ShadowToast.getTextOfLatestToast())
        // Once the URL is non-blank, the still-empty key field is what produces the toast.
        activity.findViewById<EditText>(R.id.serverUrlEditText)!!.setText("http://127.0.0.1:1")
        activity.findViewById<TextView>(R.id.activateButton)!!.performClick()
        assertEquals("Please enter your activation key.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linksOpenTheStoreThePartnerAndTheDialer() {
        val activity = open()
        // Each view is clicked in turn, and the next started intent is reduced to "action data" so
        // the four results compare as one list. The buy button and the visit link both open the
        // store URL.
        val opened = listOf(R.id.buyKeyButton, R.id.visitNowLink, R.id.aliSmmLink, R.id.devCredit).map {
            activity.findViewById<TextView>(it)!!.performClick()
            shadowOf(activity).nextStartedActivity.let { i -> "${i.action} ${i.data}" }
        }
        assertEquals(listOf(
            "android.intent.action.VIEW https://store.example",
            "android.intent.action.VIEW https://store.example",
            "android.intent.action.VIEW https://partner.example",
            "android.intent.action.DIAL tel:00000000000"), opened)
    }
}
