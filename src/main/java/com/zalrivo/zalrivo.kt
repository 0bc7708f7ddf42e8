/*
 * Holds the in-memory lock settings and the settings activity that edits them. A single
 * LockSettings lives in zalrivo's companion; ProgressListenerTen.load refills it and save writes
 * it back in the same edit as its own state. The activity loads the store if needed, binds each
 * switch to a permission check and a request helper, applies on-switches passed as intent extras,
 * and on pause redraws any widgets whose ids it was given. The companion also carries permission
 * probes and usage-stats and launcher lookups.
 */
package com.zalrivo

import android.app.Activity
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.widget.SeekBar
import android.widget.Switch

/** The settings that zalrivo.current() hands out; all but hidden are stored by ProgressListenerTen. */
class LockSettings {
    private var lockActionEnabled = false
    private var doubleTapEnabled = false
    private var quickUnlockEnabled = false
    private var onlyHomeEnabled = false
    private var onlyHomeClockEnabled = false
    private var appListEnabled = false
    private var appList: Set<String> = emptySet()
    /**
     * hidden is the one field load and save skip, so it starts false in each process and changes
     * only through setHidden.
     */
    private var hidden = false
    // seconds; 100 and above: never restore
    private var hideDelay = 5
    private var hideImmediately = false
    private var clockHidden = false
    private var longPressHideEnabled = false
    private var secondsEnabled = false
    private var secondsHandEnabled = false
    private var secondsTextEnabled = false
    private var refreshInterval = 0
    // minutes
    private var reminderInterval = 0
    private var widgetMode = 0

    fun isLockActionEnabled(): Boolean { return lockActionEnabled }
    fun isDoubleTapEnabled(): Boolean { return doubleTapEnabled }
    fun isQuickUnlockEnabled(): Boolean { return quickUnlockEnabled }
    fun isOnlyHomeEnabled(): Boolean { return onlyHomeEnabled }
    fun setOnlyHomeEnabled(value: Boolean) { onlyHomeEnabled = value }
    fun isOnlyHomeClockEnabled(): Boolean { return onlyHomeClockEnabled }
    fun setOnlyHomeClockEnabled(value: Boolean) { onlyHomeClockEnabled = value }
    fun isAppListEnabled(): Boolean { return appListEnabled }
    fun setAppListEnabled(value: Boolean) { appListEnabled = value }
    fun getAppList(): Set<String> { return appList }
    fun containsApp(packageName: String?): Boolean { return appList.contains(packageName) }
    fun isHidden(): Boolean { return hidden }
    fun setHidden(value: Boolean) { hidden = value }
    fun getHideDelay(): Int { return hideDelay }
    fun setHideDelay(value: Int) { hideDelay = value }
    fun isHideImmediately(): Boolean { return hideImmediately }
    fun isClockHidden(): Boolean { return clockHidden }
    fun isLongPressHideEnabled(): Boolean { return longPressHideEnabled }
    fun isSecondsEnabled(): Boolean { return secondsEnabled }
    fun isSecondsHandEnabled(): Boolean { return secondsHandEnabled }
    fun isSecondsTextEnabled(): Boolean { return secondsTextEnabled }
    fun getRefreshInterval(): Int { return refreshInterval }
    fun getReminderInterval(): Int { return reminderInterval }
    fun getWidgetMode(): Int { return widgetMode }

    /**
     * Keys must match those in save; a key missing from the store falls back to the same default
     * as the field initialiser, e.g. hideDelay 5, so an empty store gives a fresh instance's
     * values.
     */
    fun load(p: SharedPreferences) {
        lockActionEnabled = p.getBoolean("lockActionEnabled", false)
        doubleTapEnabled = p.getBoolean("doubleTapEnabled", false)
        quickUnlockEnabled = p.getBoolean("quickUnlockEnabled", false)
        onlyHomeEnabled = p.getBoolean("onlyHomeEnabled", false)
        onlyHomeClockEnabled = p.getBoolean("onlyHomeClockEnabled", false)
        appListEnabled = p.getBoolean("appListEnabled", false)
        appList = p.getStringSet("appList", emptySet())!!
        hideDelay = p.getInt("hideDelay", 5)
        hideImmediately = p.getBoolean("hideImmediately", false)
        clockHidden = p.getBoolean("clockHidden", false)
        longPressHideEnabled = p.getBoolean("longPressHideEnabled", false)
        secondsEnabled = p.getBoolean("secondsEnabled", false)
        secondsHandEnabled = p.getBoolean("secondsHandEnabled", false)
        secondsTextEnabled = p.getBoolean("secondsTextEnabled", false)
        refreshInterval = p.getInt("refreshInterval", 0)
        reminderInterval = p.getInt("reminderInterval", 0)
        widgetMode = p.getInt("widgetMode", 0)
    }

    /**
     * Only fills the given editor; ProgressListenerTen.save applies it, so these values land in
     * one write with the state fields.
     */
    fun save(e: SharedPreferences.Editor) {
        e.putBoolean("lockActionEnabled", lockActionEnabled)
            .putBoolean("doubleTapEnabled", doubleTapEnabled)
            .putBoolean("quickUnlockEnabled", quickUnlockEnabled)
            .putBoolean("onlyHomeEnabled", onlyHomeEnabled)
            .putBoolean("onlyHomeClockEnabled", onlyHomeClockEnabled)
            .putBoolean("appListEnabled", appListEnabled)
            .putStringSet("appList", appList)
            .putInt("hideDelay", hideDelay)
            .putBoolean("hideImmediately", hideImmediately)
            .putBoolean("clockHidden", clockHidden)
            .putBoolean("longPressHideEnabled", longPressHideEnabled)
            .putBoolean("secondsEnabled", secondsEnabled)
            .putBoolean("secondsHandEnabled", secondsHandEnabled)
            .putBoolean("secondsTextEnabled", secondsTextEnabled)
            .putInt("refreshInterval", refreshInterval)
            .putInt("reminderInterval", reminderInterval)
            .putInt("widgetMode", widgetMode)
    }
}

/** The launcher activity: the settings screen. */
class zalrivo : Activity() {
    // The widget ids handed in by a widget or button action 2, redrawn when the screen is left
    private var widgetIds: IntArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loading replaces ProgressListenerTen.state, so it is skipped when the process already
        // loaded it, keeping in-memory values that have not been saved.
        if (!ProgressListenerTen.loaded) {
            ProgressListenerTen.load(this)
        }
        setContentView(R.layout.settings)
        val seekBar = findViewById<SeekBar>(R.id.hidedelay)!!
        // Set before the listener is attached, so this initial value is not reported as a move.
        seekBar.progress = current().getHideDelay()
        seekBar.setOnSeekBarChangeListener(SeekBarListener())
        // handleExtras ends by binding the switches, so they show the settings after any extras
        // are applied.
        handleExtras(intent)
    }

    private fun bindSwitches() {
        val state = ProgressListenerTen.state
        // Each switch: its view, whether its permission is granted, its request helper, and what it
        // sets once on (or off).
        bind(R.id.switchlock, state.lockEnabled, { Settings.canDrawOverlays(this) },
            { ClockWidgetProvider.requestPermission(this, true) }) { on ->
            if (on) switchLockOn() else OnLock_Service.stopLockService(this)
        }
        bind(R.id.switchscreenlock, state.canLockScreen, { isAccessibilityEnabled(this) },
            { ClockWidgetProvider.requestPermission3(this, true) }) { on -> state.canLockScreen = on }
        // The alarm switch stores nothing: its checked state is the live permission, and turning
        // it on without the permission opens the request.
        bind(R.id.switchalarm, hasAlarmPermission(this), { hasAlarmPermission(this) },
            { ClockWidgetProvider.requestPermission1(this, true) }) { }
        bind(R.id.switchapplist, current().isAppListEnabled(), { hasUsageAccess(this) },
            { ClockWidgetProvider.requestPermission2(this, true) }) { on -> current().setAppListEnabled(on) }
        bind(R.id.switchonlyhome, current().isOnlyHomeEnabled(), { hasUsageAccess(this) },
            { ClockWidgetProvider.requestPermission2OnlyHome(this, true) }) { on -> current().setOnlyHomeEnabled(on) }
        bind(R.id.switchonlyhomeclock, current().isOnlyHomeClockEnabled(), { hasUsageAccess(this) },
            { ClockWidgetProvider.requestPermission2OnlyHomeClock(this, true) }) { on -> current().setOnlyHomeClockEnabled(on) }
    }

    /**
     * Turning a switch on while granted() is false snaps it back off and calls request() instead
     * of apply; every accepted change saves the whole store at once.
     */
    private fun bind(id: Int, checked: Boolean, granted: () -> Boolean, request: () -> Unit, apply: (Boolean) -> Unit) {
        val view = findViewById<Switch>(id)!!
        // Clearing the listener first keeps the programmatic isChecked below from running apply
        // and save, e.g. when rebinding after onNewIntent.
        view.setOnCheckedChangeListener(null)
        view.isChecked = checked
        view.setOnCheckedChangeListener { button, on ->
            if (on && !granted()) {
                // Unchecking here runs the listener again with on false, which takes the else
                // branch: apply(false) and a save. For the lock switch that calls
                // OnLock_Service.stopLockService.
                button.isChecked = false
                request()
            } else {
                apply(on)
                ProgressListenerTen.save(this)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleExtras(intent)
    }

    /**
     * Each extra only switches something on; absent extras leave settings as they are. The store
     * is saved even when no extra was set, and widgetIds keeps its earlier value if this intent
     * carries none.
     */
    private fun handleExtras(intent: Intent) {
        if (intent.getBooleanExtra("bOn", false)) {
            switchLockOn()
        }
        if (intent.getBooleanExtra("bOnlyHome", false)) {
            current().setOnlyHomeEnabled(true)
        }
        if (intent.getBooleanExtra("bOnlyHomeClock", false)) {
            current().setOnlyHomeClockEnabled(true)
        }
        ProgressListenerTen.save(this)
        intent.getIntArrayExtra("appWidgetIds")?.let { widgetIds = it }
        bindSwitches()
    }

    /**
     * Sets the flag in memory only; it reaches the store through the save that follows in
     * handleExtras or in the switch listener.
     */
    private fun switchLockOn() {
        ProgressListenerTen.state.lockEnabled = true
        ClockWidgetProvider.startLockService(this, true)
    }

    /**
     * Only when the activity was opened with widget ids: clicks are allowed again and those
     * widgets are redrawn with the settings as they now stand.
     */
    override fun onPause() {
        super.onPause()
        widgetIds?.let {
            ClockWidgetProvider.updater.setClickAllowed(true)
            ClockWidgetProvider.updater.updateAllWidgets(this, AppWidgetManager.getInstance(this), it)
        }
    }

    companion object {
        /**
         * One instance for the whole process; ProgressListenerTen.load refills this object rather
         * than replacing it, so held references keep seeing current values.
         */
        private val settings = LockSettings()
        private var progressChangeCount = 0

        fun current(): LockSettings { return settings }

        fun getController(): ProgressListenerTen { return ProgressListenerTen }

        fun getProgressChangeCount(): Int { return progressChangeCount }

        fun setProgressChangeCount(value: Int) { progressChangeCount = value }

        fun hasAlarmPermission(ctx: Context): Boolean {
            // Below API 31 exact alarms need no grant, so the answer there is always true.
            return Build.VERSION.SDK_INT < 31 || (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
        }

        fun hasUsageAccess(ctx: Context): Boolean {
            val appOps = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // Only MODE_ALLOWED counts as access, so MODE_DEFAULT reads as no access.
            @Suppress("DEPRECATION")
            return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName) == AppOpsManager.MODE_ALLOWED
        }

        fun isAccessibilityEnabled(ctx: Context): Boolean {
            // The secure setting is a colon-separated list of flattened component names; null
            // means none is enabled. Only an exact match with this app's LockAccessibilityService
            // counts.
            val enabled = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            return enabled.split(':').contains(ComponentName(ctx, LockAccessibilityService::class.java).flattenToString())
        }

        /** The package of the newest move to the foreground in the last ten seconds, or null. */
        fun getForegroundPackage(ctx: Context): String? {
            val usm = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val now = System.currentTimeMillis()
            // Events come oldest first, so the last MOVE_TO_FOREGROUND seen is the newest: a
            // launcher event at -8 s and com.other at -2 s give com.other. A window with no such
            // event gives null, even if some app is in front.
            val events = usm.queryEvents(now - 10000L, now) ?: return null
            val event = UsageEvents.Event()
            var newest: String? = null
            while (events.getNextEvent(event)) {
                if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    newest = event.packageName
                }
            }
            return newest
        }

        fun getLauncherPackage(ctx: Context): String? {
            val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            // Null when nothing resolves the home intent.
            return ctx.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
        }

        /**
         * The flag is not stored, so it is lost with the process; OnLock_Service.updateDisplay is
         * asked to show the change.
         */
        fun setAppHidden(hidden: Boolean) {
            current().setHidden(hidden)
            OnLock_Service.updateDisplay()
        }
    }
}
