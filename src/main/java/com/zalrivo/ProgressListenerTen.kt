package com.zalrivo

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

/**
 * One button entry of the status bar: colorIndex picks its colour among the stored colours, which
 * ProgressListenerTen.loadAlarm fills into color.
 */
class CCAlarmData {
    var colorIndex: Int = 0
    var color: Int = 0
}

/**
 * The settings store. state and the settings of zalrivo.current() are read from and written to
 * one SharedPreferences file.
 */
object ProgressListenerTen {

    class State {
        var lockEnabled = false
        var launchCount = 0
        var modeIndex = 0
        // SimpleDateFormat patterns of the clock's two labels
        var labelTop = "HH:mm"
        var labelBottom = "EEE, d MMM"
        var statusLayoutLocked = 0
        var statusLayoutUnlocked = 0
        var showStatusBg = true
        var bgPath = ""
        var screenshotDisabled = false
        var widgetBgHidden = false
        // 24 ARGB colours, four ints each: all opaque black, but the last one (the status-bar
        // button background, colors[92..95]) white, so black icons on white.
        var colors = IntArray(96) { if (it % 4 == 0 || it >= 92) 255 else 0 }
        // -3..-1: built-in icons or the user's image; 0 and above: an entry index
        var topButtonMode = -2
        var middleButtonMode = -2
        var bottomButtonMode = -2
        var isDummyMode = false
        var isDialVisible = false
        var canLockScreen = false
        // What a tap on the lock button does: 0 lock, 1 stop, 2 settings, 3 hide for a moment,
        // 4 touch on/off
        var buttonAction = 0
    }

    var state = State()
    var loaded = false
    private var appContext: Context? = null

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("zalrivo", Context.MODE_PRIVATE)

    fun load(context: Context) {
        appContext = context.applicationContext
        val p = prefs(context)
        val s = State()
        s.lockEnabled = p.getBoolean("lockEnabled", s.lockEnabled)
        s.launchCount = p.getInt("launchCount", s.launchCount)
        s.modeIndex = p.getInt("modeIndex", s.modeIndex)
        s.labelTop = p.getString("labelTop", s.labelTop)!!
        s.labelBottom = p.getString("labelBottom", s.labelBottom)!!
        s.statusLayoutLocked = p.getInt("statusLayoutLocked", s.statusLayoutLocked)
        s.statusLayoutUnlocked = p.getInt("statusLayoutUnlocked", s.statusLayoutUnlocked)
        s.showStatusBg = p.getBoolean("showStatusBg", s.showStatusBg)
        s.bgPath = p.getString("bgPath", s.bgPath)!!
        s.screenshotDisabled = p.getBoolean("screenshotDisabled", s.screenshotDisabled)
        s.widgetBgHidden = p.getBoolean("widgetBgHidden", s.widgetBgHidden)
        p.getString("colors", null)?.let { stored -> s.colors = stored.split(",").map { it.toInt() }.toIntArray() }
        s.topButtonMode = p.getInt("topButtonMode", s.topButtonMode)
        s.middleButtonMode = p.getInt("middleButtonMode", s.middleButtonMode)
        s.bottomButtonMode = p.getInt("bottomButtonMode", s.bottomButtonMode)
        s.isDummyMode = p.getBoolean("isDummyMode", s.isDummyMode)
        s.isDialVisible = p.getBoolean("isDialVisible", s.isDialVisible)
        s.canLockScreen = p.getBoolean("canLockScreen", s.canLockScreen)
        s.buttonAction = p.getInt("buttonAction", s.buttonAction)
        state = s
        zalrivo.current().load(p)
        loaded = true
    }

    fun save(context: Context) {
        val s = state
        val e = prefs(context).edit()
            .putBoolean("lockEnabled", s.lockEnabled)
            .putInt("launchCount", s.launchCount)
            .putInt("modeIndex", s.modeIndex)
            .putString("labelTop", s.labelTop)
            .putString("labelBottom", s.labelBottom)
            .putInt("statusLayoutLocked", s.statusLayoutLocked)
            .putInt("statusLayoutUnlocked", s.statusLayoutUnlocked)
            .putBoolean("showStatusBg", s.showStatusBg)
            .putString("bgPath", s.bgPath)
            .putBoolean("screenshotDisabled", s.screenshotDisabled)
            .putBoolean("widgetBgHidden", s.widgetBgHidden)
            .putString("colors", s.colors.joinToString(","))
            .putInt("topButtonMode", s.topButtonMode)
            .putInt("middleButtonMode", s.middleButtonMode)
            .putInt("bottomButtonMode", s.bottomButtonMode)
            .putBoolean("isDummyMode", s.isDummyMode)
            .putBoolean("isDialVisible", s.isDialVisible)
            .putBoolean("canLockScreen", s.canLockScreen)
            .putInt("buttonAction", s.buttonAction)
        zalrivo.current().save(e)
        e.apply()
    }

    /** Fills the entry's colour from the stored colour at its index. */
    fun loadAlarm(context: Context, data: CCAlarmData) {
        val c = state.colors
        val i = data.colorIndex * 4
        data.color = Color.argb(c[i], c[i + 1], c[i + 2], c[i + 3])
    }

    /** The SeekBar's controller: the hide delay in seconds, stored. */
    fun setProgress(progress: Int) {
        zalrivo.current().setHideDelay(progress)
        appContext?.let { save(it) }
    }
}
