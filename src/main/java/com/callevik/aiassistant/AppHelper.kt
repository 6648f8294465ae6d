package com.callevik.aiassistant

import android.content.Context
import android.content.Intent

/**
 * Holds no state. Every call queries the package manager again, so results follow installs and
 * removals.
 */
object AppHelper {

    data class AppInfo(val name: String, val packageName: String)

    /** Phone ki saari launchable apps (user jo dekhenge wo) */
    fun getInstalledApps(context: Context): List<AppInfo> {
        val pm = context.packageManager
        /**
         * MAIN plus LAUNCHER matches only activities shown in the launcher, so packages with no
         * launcher entry are never listed.
         */
        val intent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        return try {
            val resolved = pm.queryIntentActivities(intent, 0)
            // Entries with a blank label or package are dropped. An app with several launcher
            // activities appears once, and the list is sorted by label ignoring case.
            resolved.mapNotNull { ri ->
                val label = ri.loadLabel(pm)?.toString()?.trim()
                val pkg = ri.activityInfo?.packageName
                if (label.isNullOrBlank() || pkg.isNullOrBlank()) null
                else AppInfo(label, pkg)
            }
                .distinctBy { it.packageName }
                .sortedBy { it.name.lowercase() }
        } catch (e: Exception) {
            // Any package manager failure gives an empty list instead of an exception.
            emptyList()
        }
    }

    /** Naam se app dhoondo (fuzzy) */
    fun findApp(context: Context, query: String): AppInfo? {
        // Matching ignores case and surrounding spaces. A blank query returns null without
        // querying apps.
        val q = query.trim().lowercase()
        if (q.isEmpty()) return null
        // Tiers run exact, then prefix, then substring, and the alphabetical first match in a tier
        // wins. Query "map" returns "Maps" over "Google Maps" at the prefix tier.
        val apps = getInstalledApps(context)
        // 1. exact
        apps.firstOrNull { it.name.lowercase() == q }?.let { return it }
        // 2. starts with
        apps.firstOrNull { it.name.lowercase().startsWith(q) }?.let { return it }
        // 3. contains
        apps.firstOrNull { it.name.lowercase().contains(q) }?.let { return it }
        return null
    }

    /** AI ko bhejne ke liye readable installed apps list */
    fun formatForAi(context: Context, maxApps: Int = 120): String {
        // The cut happens after sorting, so the first 120 labels alphabetically are sent and the
        // rest are omitted.
        val apps = getInstalledApps(context).take(maxApps)
        if (apps.isEmpty()) return "(no apps found)"
        return apps.joinToString("\n") { "- ${it.name} (${it.packageName})" }
    }

    /** Mashhoor apps ka direct package map */
    private val KNOWN_PACKAGES = mapOf(
        "spotify" to "com.spotify.music",
        "netflix" to "com.netflix.mediaclient",
        "youtube" to "com.google.android.youtube",
        "whatsapp" to "com.whatsapp",
        "whatsapp business" to "com.whatsapp.w4b",
        "instagram" to "com.instagram.android",
        "facebook" to "com.facebook.katana",
        "messenger" to "com.facebook.orca",
        "tiktok" to "com.zhiliaoapp.musically",
        "telegram" to "org.telegram.messenger",
        "snapchat" to "com.snapchat.android",
        "twitter" to "com.twitter.android",
        "x" to "com.twitter.android",
        "gmail" to "com.google.android.gm",
        "chrome" to "com.android.chrome",
        "maps" to "com.google.android.apps.maps",
        "drive" to "com.google.android.apps.docs",
        "photos" to "com.google.android.apps.photos",
        "play store" to "com.android.vending",
        "shopee" to "com.shopee.app",
        "daraz" to "com.daraz.android",
        "easypaisa" to "com.telenor.easypaisa",
        "jazzcash" to "com.techlogix.mobilinkcustomer",
        "pubg" to "com.tencent.ig",
        "free fire" to "com.dts.freefireth",
        "candy crush" to "com.king.candycrushsaga",
        "zoom" to "us.zoom.videomeetings",
        "skype" to "com.skype.raider",
        "linkedin" to "com.linkedin.android",
        "pinterest" to "com.pinterest",
        "reddit" to "com.reddit.frontpage",
        "amazon" to "com.amazon.mShop.android.shopping",
        "aliexpress" to "com.alibaba.aliexpresshd",
        "temu" to "com.einnovation.temu",
        "capcut" to "com.lemon.lvoverseas",
        "canva" to "com.canva.editor",
        "duolingo" to "com.duolingo",
        "kinemaster" to "com.nexstreaming.app.kinemasterfree",
    )

    fun knownPackage(appName: String): String? {
        val q = appName.trim().lowercase()
        // An exact key wins first. Otherwise the first entry in map order whose key contains the
        // query, or is contained in it, is used. So "my whatsapp business" matches "whatsapp",
        // which comes earlier. The one-letter key ("x") and queries under three letters match
        // exactly only.
        KNOWN_PACKAGES[q]?.let { return it }
        // partial
        return KNOWN_PACKAGES.entries.firstOrNull { (k, _) -> (k.length > 1 && q.contains(k)) || (q.length > 2 && k.contains(q)) }?.value
    }

    /** Check if an app is installed (by package) */
    fun isInstalled(context: Context, packageName: String): Boolean {
        return try {
            // A package without a launch intent counts as not installed.
            context.packageManager.getLaunchIntentForPackage(packageName) != null
        } catch (e: Exception) {
            false
        }
    }

    /** Accessibility service enabled hai ya nahi */
    fun isAccessibilityEnabled(context: Context): Boolean =
        JarvisAccessibilityService.isEnabled(context)
}
