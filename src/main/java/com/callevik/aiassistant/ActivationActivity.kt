/*
 * Lets the user enter a server URL and activation key, sends them with device details to the
 * server's validate endpoint, and, if the server accepts them, saves them and opens the voice
 * screen. The fields start out filled with the values saved in Prefs. tryActivate checks the
 * input, calls setBusy to lock the form, then queues the request on OkHttp. Both callbacks switch
 * back with runOnUiThread before they touch any view. Every failure path calls setBusy(false), so
 * the form can be used again.
 */
package com.callevik.aiassistant

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.callevik.aiassistant.databinding.ActivityActivationBinding
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class ActivationActivity : AppCompatActivity() {

    private lateinit var binding: ActivityActivationBinding
    /**
     * A single client per activity instance, reused by tryActivate for every attempt.
     */
    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityActivationBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val prefs = Prefs(this)
        binding.serverUrlEditText.setText(prefs.serverUrl)
        binding.keyEditText.setText(prefs.activationKey)

        binding.charlieView.state = CharlieView.State.IDLE

        binding.aliSmmLink.setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://partner.example")))
            } catch (e: Exception) {
                toast("Could not open the link.")
            }
        }

        binding.devCredit.setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:00000000000")))
            } catch (e: Exception) {
                toast("Could not open the dialer.")
            }
        }

        // Opens the store to buy an activation key (shared by two buttons)
        val openStore = {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example")))
            } catch (e: Exception) {
                toast("Could not open the link.")
            }
        }
        binding.buyKeyButton.setOnClickListener { openStore() }
        binding.visitNowLink.setOnClickListener { openStore() }

        binding.activateButton.setOnClickListener { tryActivate() }
    }

    private fun tryActivate() {
        val server = binding.serverUrlEditText.text.toString().trim().trimEnd('/')
        // Keys are uppercased before they are sent and saved, so "ab12" is submitted as "AB12".
        val key = binding.keyEditText.text.toString().trim().uppercase()

        if (server.isBlank()) { toast("Please enter the server URL."); return }
        if (key.isBlank()) { toast("Please enter your activation key."); return }

        // Disables the inputs and the button until a callback enables them again, so a second tap
        // cannot start another request.
        setBusy(true, getString(R.string.activation_checking))
        binding.charlieView.state = CharlieView.State.THINKING

        val body = JSONObject().apply {
            put("key_code", key)
            put("device_id", DeviceInfo.deviceId(this@ActivationActivity))
            put("device_name", DeviceInfo.deviceName())
        }

        val request = Request.Builder()
            .url("$server/api/validate.php")
            .addHeader("Content-Type", "application/json")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()

        // enqueue runs the call asynchronously and its callbacks arrive off the main thread, which
        // is why each one wraps its view updates in runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    setBusy(false, getString(R.string.activation_hint))
                    binding.charlieView.state = CharlieView.State.IDLE
                    binding.statusText.text = getString(
                        R.string.activation_net_error, e.message ?: "network error"
                    )
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read and the response closed here, on the callback thread, before
                // switching to the UI thread. A missing body becomes an empty string, which fails
                // JSON parsing and lands in the catch branch.
                val raw = response.use { it.body?.string().orEmpty() }
                runOnUiThread {
                    try {
                        val json = JSONObject(raw)
                        // Requires both an HTTP success code and ok=true. A 2xx reply without ok,
                        // or ok=true with an error status, counts as a rejection.
                        if (response.isSuccessful && json.optBoolean("ok", false)) {
                            // Save the server and key once the server accepts them
                            val prefs = Prefs(this@ActivationActivity)
                            prefs.serverUrl = server
                            prefs.activationKey = key
                            prefs.activated = true

                            binding.charlieView.state = CharlieView.State.SPEAKING
                            toast(getString(R.string.activation_success))
                            startActivity(Intent(this@ActivationActivity, VoiceActivity::class.java))
                            // finish removes this screen, so going back from VoiceActivity does
                            // not return to activation.
                            finish()
                        } else {
                            setBusy(false, getString(R.string.activation_hint))
                            binding.charlieView.state = CharlieView.State.IDLE
                            // Shows the server's message when there is one, otherwise a generic
                            // failure text.
                            binding.statusText.text = json.optString("message", "Activation failed.")
                        }
                    } catch (e: Exception) {
                        setBusy(false, getString(R.string.activation_hint))
                        binding.charlieView.state = CharlieView.State.IDLE
                        binding.statusText.text =
                            getString(R.string.activation_net_error, "bad server response")
                    }
                }
            }
        })
    }

    /**
     * Locks or unlocks the form, and always replaces the status text with the given message.
     */
    private fun setBusy(busy: Boolean, status: String) {
        binding.activateButton.isEnabled = !busy
        binding.keyEditText.isEnabled = !busy
        binding.serverUrlEditText.isEnabled = !busy
        binding.progressBar.visibility = if (busy) View.VISIBLE else View.GONE
        binding.statusText.text = status
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }
}
