package net.welrabex.ariken.voice2text.service

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process

/**
 * Decides whether the overlay shows, based on whether a home launcher appears to be in the
 * foreground.
 */
class LauncherForegroundMonitor(context: Context) {

    private val appContext: Context = context.applicationContext
    private val usageStatsManager =
        appContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager

    private var launcherPackages: Set<String> = emptySet()
    /**
     * Wall-clock milliseconds. A value of 0 means no signal, since now - 0 exceeds every window.
     */
    @Volatile private var homePressedAt: Long = 0L
    @Volatile private var recentsOpenedAt: Long = 0L

    /**
     * Records that the user pressed the HOME key, so the icon shows on the next check.
     */
    fun notifyHomePressed() {
        homePressedAt = System.currentTimeMillis()
        recentsOpenedAt = 0L // home overrides a stale recents signal
    }

    /**
     * Records that the user opened the recent-app switcher, so the icon is hidden
     * over it, and resets the home timer.
     */
    fun notifyRecentsOpened() {
        recentsOpenedAt = System.currentTimeMillis()
        homePressedAt = 0L // recents overrides any stale home signal
    }

    fun hasUsageAccess(): Boolean = Companion.hasUsageAccess(appContext)

    /**
     * Without usage access this always returns true, so the icon shows everywhere.
     */
    fun shouldShowOverlay(): Boolean = !hasUsageAccess() || isLauncherForeground()

    /**
     * Returns true when the current foreground app is a home launcher.
     *
     * Priority order:
     *  1. Usage access not granted → false (can't read foreground)
     *  2. Recents just opened → false (don't float over the switcher)
     *  3. HOME key was pressed within the last 1.5 s → true
     *  4. Recent UsageEvents entry (last 3 s) → authoritative foreground
     *  5. aggregated UsageStats → fallback when events are empty
     */
    fun isLauncherForeground(): Boolean {
        if (!hasUsageAccess()) return false
        // Loaded lazily. If the result is empty, it is queried again on the next call.
        if (launcherPackages.isEmpty()) launcherPackages = loadLauncherPackages()

        val now = System.currentTimeMillis()

        // Recents opened recently → not on launcher
        if (now - recentsOpenedAt < 800L) return false

        // User just pressed HOME → show immediately, don't wait for usage stats
        if (now - homePressedAt < 1500L) return true

        // UsageEvents: try last 3 s first
        val fromEvents = queryFromEvents(now, lookbackMs = 3_000L)
        // The latest foreground event decides. A non-launcher package returns false without
        // falling through to the stats.
        if (fromEvents != null) return fromEvents in launcherPackages

        // Fallback: aggregated usage stats of the last 120 s, most recently used package
        val topFromStats = queryUsageStatsTopPackage(now)
        return if (topFromStats != null) topFromStats in launcherPackages else false
    }

    private fun loadLauncherPackages(): Set<String> {
        // Matches every installed home app, not only the default one.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val pm = appContext.packageManager
        val set = linkedSetOf<String>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            set.addAll(
                pm.queryIntentActivities(
                    intent,
                    PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong())
                ).map { it.activityInfo.packageName }
            )
        } else {
            @Suppress("DEPRECATION")
            set.addAll(
                pm.queryIntentActivities(intent, PackageManager.MATCH_ALL)
                    .map { it.activityInfo.packageName }
            )
        }

        // Also adds the default home package; the set drops duplicates.
        pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
            ?.let { set += it }
        return set
    }

    /** Scans the last [lookbackMs] of usage events. Returns null when no foreground events found. */
    private fun queryFromEvents(now: Long, lookbackMs: Long): String? {
        val events = usageStatsManager.queryEvents(now - lookbackMs, now)
        // One Event object is reused and overwritten by each getNextEvent call.
        val event = UsageEvents.Event()
        var latestPkg: String? = null

        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (
                event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    event.eventType == UsageEvents.Event.ACTIVITY_RESUMED)
            ) {
                latestPkg = event.packageName
            }
        }

        return latestPkg
    }

    /**
     * Queries aggregated usage stats for the last 2 minutes and returns the package
     * with the most recent [UsageStats.lastTimeUsed], or null when there are none.
     */
    private fun queryUsageStatsTopPackage(now: Long): String? {
        // The result may be null or empty. An empty list makes maxByOrNull return null.
        val stats = usageStatsManager.queryUsageStats(
            UsageStatsManager.INTERVAL_BEST,
            now - 120_000L,
            now
        ) ?: return null

        return stats
            .maxByOrNull { it.lastTimeUsed }
            ?.packageName
    }

    companion object {
        fun hasUsageAccess(context: Context): Boolean {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val uid = Process.myUid()
            val packageName = context.packageName
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, packageName)
            } else {
                @Suppress("DEPRECATION")
                appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, packageName)
            }

            // Only MODE_ALLOWED counts; MODE_DEFAULT and the other modes count as no access.
            return mode == AppOpsManager.MODE_ALLOWED
        }
    }
}
