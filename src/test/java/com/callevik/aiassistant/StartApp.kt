/*
 * Runs the app under Robolectric the way a launcher would and prints what each screen shows,
 * following each screen to the next. It resolves the launcher activity for the app's package,
 * builds it, and drains the main looper. It then moves on to whatever activity that screen
 * started, for up to five hops. The print helper walks the visible view tree and writes text views
 * and edit fields to standard output.
 */
package com.callevik.aiassistant

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app under Robolectric as a phone's launcher does and prints each screen it shows:
 * `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`
 * (README). Not a test of its own: the name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Takes the first launcher activity that resolves for this package and uses its class for
        // the first hop.
        val info = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        var intent: Intent? = launch.setClassName(info.packageName, info.name)
        var hops = 0
        // The hop count stops a chain of screens that keep starting one another after five
        // activities.
        while (intent != null && hops++ < 5) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            ShadowLooper.idleMainLooper()
            // A screen that finishes at once, such as one that only redirects elsewhere, is
            // skipped when printing but still followed.
            if (!activity.isFinishing) print(activity)
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    private fun print(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        fun walk(v: View) {
            // A hidden view ends the walk for its whole subtree.
            if (v.visibility != View.VISIBLE) return
            when {
                // EditText is checked before TextView because it is also a TextView; its text is
                // printed in brackets, or its hint if the text is empty.
                v is EditText -> println("[${v.text.ifEmpty { v.hint ?: "" }}]")
                v is TextView && v.text.isNotBlank() -> println(v.text)
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
    }
}
