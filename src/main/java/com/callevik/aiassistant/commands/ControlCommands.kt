package com.callevik.aiassistant.commands

import com.callevik.aiassistant.JarvisAccessibilityService

/** Returns an error message if accessibility control is not enabled, else null. */
fun accessibilityGuard(): String? =
    if (JarvisAccessibilityService.instance == null)
        "Full control is not enabled yet. Please enable \"Charlie\" in the phone's " +
        "Accessibility settings (there is a button for it in my Settings screen)."
    else null
