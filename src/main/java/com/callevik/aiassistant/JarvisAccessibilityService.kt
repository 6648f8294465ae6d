package com.callevik.aiassistant

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.os.Bundle
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Full screen control for the tap, type, back and swipe commands (and the WhatsApp Send tap).
 * Enabled by the user in the phone's Accessibility settings.
 */
class JarvisAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    companion object {
        /** The connected service; null while it is not connected. */
        @Volatile var instance: JarvisAccessibilityService? = null
            private set

        /** True if the user has enabled this service in the Accessibility settings. */
        fun isEnabled(context: Context): Boolean {
            val me = ComponentName(context, JarvisAccessibilityService::class.java)
            val flat = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ).orEmpty()
            return flat.split(':').any { ComponentName.unflattenFromString(it) == me }
        }

        /**
         * Clicks the first node in the active window whose text or description matches [text], or
         * its nearest clickable parent.
         */
        fun tapByText(text: String): Boolean {
            val root = instance?.rootInActiveWindow ?: return false
            var node = find(root) {
                it.text?.contains(text, ignoreCase = true) == true ||
                    it.contentDescription?.contains(text, ignoreCase = true) == true
            }
            while (node != null && !node.isClickable) node = node.parent
            return node?.performAction(AccessibilityNodeInfo.ACTION_CLICK) == true
        }

        /** Sets the text of the focused input field. */
        fun typeText(text: String): Boolean {
            val root = instance?.rootInActiveWindow ?: return false
            val field = find(root) { it.isFocused && it.isEditable } ?: return false
            val args = Bundle().apply {
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
            }
            return field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
        }

        /** The first node, depth first from [node], that [matches]. */
        private fun find(node: AccessibilityNodeInfo, matches: (AccessibilityNodeInfo) -> Boolean): AccessibilityNodeInfo? {
            if (matches(node)) return node
            for (i in 0 until node.childCount) {
                find(node.getChild(i) ?: continue, matches)?.let { return it }
            }
            return null
        }

        fun pressBack(): Boolean = instance?.performGlobalAction(GLOBAL_ACTION_BACK) == true

        /** Moves the content up: a finger stroke from low on the screen to high. */
        fun swipeUp(): Boolean = swipe(0.75f, 0.25f)

        fun swipeDown(): Boolean = swipe(0.25f, 0.75f)

        private fun swipe(fromY: Float, toY: Float): Boolean {
            val service = instance ?: return false
            val dm = service.resources.displayMetrics
            val x = dm.widthPixels / 2f
            val path = Path().apply {
                moveTo(x, dm.heightPixels * fromY)
                lineTo(x, dm.heightPixels * toY)
            }
            val gesture = GestureDescription.Builder()
                .addStroke(GestureDescription.StrokeDescription(path, 0, 300))
                .build()
            return service.dispatchGesture(gesture, null, null)
        }
    }
}
