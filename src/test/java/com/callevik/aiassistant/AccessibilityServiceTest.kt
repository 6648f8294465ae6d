package com.callevik.aiassistant

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityNodeInfo
import com.callevik.aiassistant.commands.CommandRegistry
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessibilityServiceTest {

    private fun registry() = CommandRegistry(openVoice())

    @Test
    fun screenControlReachesTheActiveWindowAndTheGlobalActions() {
        activated(server().url("/").toString())
        val controller = Robolectric.buildService(JarvisAccessibilityService::class.java).create()
        val service = controller.get()
        // The system connects the service once the user enables it.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        val root = AccessibilityNodeInfo.obtain()
        val button = AccessibilityNodeInfo.obtain().apply { isClickable = true }
        val label = AccessibilityNodeInfo.obtain().apply { text = "Install" }
        val field = AccessibilityNodeInfo.obtain().apply { isEditable = true; isFocused = true }
        shadowOf(button).addChild(label)
        shadowOf(root).addChild(button)
        shadowOf(root).addChild(field)
        shadowOf(service).setRootInActiveWindow(root)

        val registry = registry()
        assertEquals("Tapped \"install\".", registry.execute("tap", JSONObject("""{"text":"install"}""")))
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(button).performedActions)
        assertTrue(registry.execute("tap", JSONObject("""{"text":"Uninstall"}""")).startsWith("I could not find \"Uninstall\""))
        assertEquals("Typed \"hello\".", registry.execute("type", JSONObject("""{"text":"hello"}""")))
        assertEquals("hello", shadowOf(field).performedActionsWithArgs.single().second
            .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        assertEquals("Went back.", registry.execute("back", JSONObject()))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        assertEquals("Swiped down.", registry.execute("swipe", JSONObject("""{"direction":"Down"}""")))
        assertEquals("Swiped up.", registry.execute("swipe", JSONObject()))
        assertEquals(2, shadowOf(service).gesturesDispatched.size)
        controller.destroy()
    }

    @Test
    fun withoutTheServiceEachActionAsksForItToBeEnabled() {
        activated(server().url("/").toString())
        val registry = registry()
        for (action in listOf("tap", "type", "back", "swipe")) {
            assertTrue(action, registry.execute(action, JSONObject("""{"text":"x"}""")).startsWith("Full control is not enabled yet."))
        }
    }
}
