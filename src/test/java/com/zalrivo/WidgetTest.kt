/*
 * Tests ClockWidgetProvider through the broadcasts a launcher sends. Each test starts from a reset
 * Host with overlay permission and two placed widgets, sends APPWIDGET_UPDATE for both ids, then
 * taps views inside the widgets' remote views. Assertions read the drawable resources behind
 * widget views, the status views the provider keeps, the alarms in the shadow AlarmManager and the
 * stored lock state.
 */
package com.zalrivo

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.util.Calendar

/** Jobs 1-4 and 15: the widget broadcasts, as the launcher sends them. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = Host.app
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * Filled in setUp with the two widget ids; update() sends all of them in one broadcast.
     */
    private var ids = IntArray(0)

    @Before
    fun setUp() {
        Host.reset()
        ShadowSettings.setCanDrawOverlays(true)
        ids = widgets.createWidgets(ClockWidgetProvider::class.java, R.layout.hellowidget_layout1, 2)
    }

    private fun update() {
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(app, ClockWidgetProvider::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        Host.idle(0)
    }

    /**
     * Returns the drawable resource a widget view's background was created from, so images set
     * through remote views can be compared by resource id.
     */
    private fun drawable(id: Int, view: Int): Int = shadowOf(widgets.getViewFor(id).findViewById<View>(view)!!.background).createdFromResId

    /**
     * Clicks the view in the widget's current remote views, then idles so the resulting intent is
     * handled.
     */
    private fun tap(id: Int, view: Int) {
        widgets.getViewFor(id).findViewById<View>(view)!!.performClick()
        Host.idle(0)
    }

    @Test
    fun updateDrawsEveryWidgetAndSetsTheDailyAlarm() {
        update()
        for (id in ids) {
            assertEquals(R.drawable.clockcheckx, drawable(id, R.id.widgetlayoutbg))
            // default colours: an opaque black background, so the dark button set
            assertEquals(R.drawable.imgbtn_states1, drawable(id, R.id.mybutton))
        }
        assertNotNull(ClockWidgetProvider.getStatusViews())
        // The update schedules exactly one alarm: it must fire at 00:00:01 local time, lie in the
        // future and repeat every 86400000 ms, which is 24 hours.
        val alarm = alarms.scheduledAlarms.single()
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(listOf(0, 0, 1), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND)))
        assertTrue(alarm.triggerAtMs > System.currentTimeMillis())
        assertEquals(86400000L, alarm.intervalMs)
    }

    @Test
    fun lastWidgetRemovedCancelsTheAlarm() {
        update()
        // ACTION_APPWIDGET_DISABLED is sent when the provider's last widget is removed; it must
        // cancel that alarm.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(ComponentName(app, ClockWidgetProvider::class.java)))
        Host.idle(0)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun tapSwitchesTheLockServiceAndStoresIt() {
        update()
        // One tap starts the lock service and redraws both widgets with the checked image, not
        // only the tapped one.
        tap(ids[0], R.id.widgetlayout)
        assertTrue(OnLock_Service.isDialVisible())
        for (id in ids) {
            assertEquals(R.drawable.clockchecko, drawable(id, R.id.widgetlayoutbg))
        }
        // a stale updateLockScreen reloads the stored state: the tap stays
        ClockWidgetProvider.updater.setClickAllowed(true)
        ClockWidgetProvider.updater.updateLockScreen(app, AppWidgetManager.getInstance(app))
        assertTrue(ProgressListenerTen.state.lockEnabled)
        // the button set keeps the rule of updateAllWidgets after a tap
        assertEquals(R.drawable.imgbtn_states1, drawable(ids[1], R.id.mybutton))

        // A tap on the other widget switches the lock off: the service is gone and the first
        // widget shows the unchecked image again.
        tap(ids[1], R.id.widgetlayout)
        assertFalse(OnLock_Service.isDialVisible())
        assertNull(Host.service)
        assertEquals(R.drawable.clockcheckx, drawable(ids[0], R.id.widgetlayoutbg))
    }

    @Test
    fun withoutOverlayPermissionTapOpensTheSettingsScreen() {
        // Without overlay permission a tap opens the settings screen and leaves the lock off.
        ShadowSettings.setCanDrawOverlays(false)
        update()
        tap(ids[0], R.id.widgetlayout)
        assertEquals(ComponentName(app, zalrivo::class.java), shadowOf(app).nextStartedActivity.component)
        assertFalse(ProgressListenerTen.state.lockEnabled)
    }

    @Test
    fun buttonOpensTheSettingsScreen() {
        update()
        tap(ids[0], R.id.mybutton)
        assertEquals(ComponentName(app, zalrivo::class.java), shadowOf(app).nextStartedActivity.component)
        assertFalse(ProgressListenerTen.state.lockEnabled)
    }

    @Test
    fun statusBarLayoutFollowsTheKeyguard() {
        // Layout indices 2 and 5 select statusbar2 while unlocked and statusbar5 once the keyguard
        // reports locked.
        Host.store("statusLayoutUnlocked" to 2, "statusLayoutLocked" to 5)
        update()
        assertEquals(R.layout.hellowidget_layout_statusbar2, ClockWidgetProvider.getStatusViews()!!.layoutId)
        shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as android.app.KeyguardManager).setKeyguardLocked(true)
        ClockWidgetProvider.updater.setClickAllowed(true)
        update()
        assertEquals(R.layout.hellowidget_layout_statusbar5, ClockWidgetProvider.getStatusViews()!!.layoutId)
    }

    @Test
    fun updateLockScreenStartsTheServiceAndReloads() {
        // "'top' HH" is a date pattern with a quoted literal, so the label starts with top
        // followed by the hour.
        Host.store("lockEnabled" to true, "labelTop" to "'top' HH")
        ClockWidgetProvider.updater.setClickAllowed(true)
        ClockWidgetProvider.updater.updateLockScreen(app, AppWidgetManager.getInstance(app))
        Host.idle(0)
        assertTrue(OnLock_Service.isDialVisible())
        // The label is changed by writing the preferences directly; the next updateLockScreen must
        // reload them, so the label then starts with changed.
        app.getSharedPreferences("zalrivo", 0).edit().putString("labelTop", "'changed' HH").commit()
        ClockWidgetProvider.updater.setClickAllowed(true)
        ClockWidgetProvider.updater.updateLockScreen(app, AppWidgetManager.getInstance(app))
        assertTrue(Host.labels()[0].startsWith("changed"))
    }
}
