/*
 * Tests the settings activity: each test builds it with Robolectric, operates its seek bar and
 * switches, and reads the settings back through ProgressListenerTen.load and zalrivo.current().
 * Switches that need a permission are checked both ways. While the permission is missing they stay
 * off and start the service with a request flag; once it is granted they store the feature. Launch
 * extras, newIntent and pause are checked for turning features on and for rebuilding the widget
 * status views.
 */
package com.zalrivo

import android.app.AppOpsManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.widget.SeekBar
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Job 13: the settings screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = Host.app

    @Before
    fun setUp() {
        Host.reset()
    }

    /**
     * Reloads from storage before reading, so assertions see what was persisted rather than an
     * in-memory copy.
     */
    private fun stored(): LockSettings {
        ProgressListenerTen.load(app)
        return zalrivo.current()
    }

    @Test
    fun seekBarDragStoresTheHideDelayAndEveryChangeCounts() {
        val screen = Robolectric.buildActivity(zalrivo::class.java).setup().get()
        val seekBar = screen.findViewById<SeekBar>(R.id.hidedelay)!!
        // The counter is read before any change, so the difference counts only this test's
        // changes.
        val count = zalrivo.getProgressChangeCount()
        // a drag reaches the bar as a change from the user
        ReflectionHelpers.callInstanceMethod<Any>(seekBar, "setProgressInternal",
            ClassParameter.from(Int::class.java, 30), ClassParameter.from(Boolean::class.java, true), ClassParameter.from(Boolean::class.java, false))
        // setProgressInternal was called with fromUser true and stored 30; the plain progress
        // setter reports fromUser false, so the stored delay stays 30 while the counter still
        // rises by two.
        assertEquals(30, stored().getHideDelay())
        seekBar.progress = 60
        assertEquals(30, stored().getHideDelay())
        assertEquals(count + 2, zalrivo.getProgressChangeCount())
    }

    /**
     * Sets the usage-stats app op for this app's uid and package, which is how the tests grant or
     * withhold usage access.
     */
    private fun usageAccess(mode: Int) {
        shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
    }

    @Test
    fun switchesRequestTheirPermissionOrSetTheirFeature() {
        usageAccess(AppOpsManager.MODE_IGNORED)
        val screen = Robolectric.buildActivity(zalrivo::class.java).setup().get()
        val onlyHome = screen.findViewById<Switch>(R.id.switchonlyhome)!!
        // With usage access ignored, the click leaves the switch unchecked, starts the service
        // with bPermission2OnlyHome and stores nothing.
        onlyHome.performClick()
        assertFalse(onlyHome.isChecked)
        assertTrue(shadowOf(app).nextStartedService.getBooleanExtra("bPermission2OnlyHome", false))
        assertFalse(stored().isOnlyHomeEnabled())

        usageAccess(AppOpsManager.MODE_ALLOWED)
        // Once access is allowed, the same click starts no service and stores only-home as
        // enabled.
        onlyHome.performClick()
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(stored().isOnlyHomeEnabled())

        // The lock switch needs the overlay permission; with it granted, a click turns lockEnabled
        // on and starts OnLock_Service.
        ShadowSettings.setCanDrawOverlays(true)
        screen.findViewById<Switch>(R.id.switchlock)!!.performClick()
        assertTrue(ProgressListenerTen.state.lockEnabled)
        assertEquals(OnLock_Service::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun extrasSwitchFeaturesOnAndWidgetsAreRedrawnOnLeaving() {
        ShadowSettings.setCanDrawOverlays(true)
        // A widget is created and the status views are cleared, so the later non-null check shows
        // they were rebuilt on pause.
        val ids = shadowOf(AppWidgetManager.getInstance(app)).createWidgets(ClockWidgetProvider::class.java, R.layout.hellowidget_layout1, 1)
        ClockWidgetProvider.updater.setStatusViews(null)
        // The bOn and bOnlyHomeClock extras are applied during setup: the switch is checked, the
        // setting stored and the lock service started.
        val intent = Intent(app, zalrivo::class.java).putExtra("bOn", true).putExtra("bOnlyHomeClock", true).putExtra("appWidgetIds", ids)
        val controller = Robolectric.buildActivity(zalrivo::class.java, intent).setup()
        assertTrue(controller.get().findViewById<Switch>(R.id.switchonlyhomeclock)!!.isChecked)
        assertTrue(stored().isOnlyHomeClockEnabled())
        assertTrue(ProgressListenerTen.state.lockEnabled)
        assertNotNull(shadowOf(app).nextStartedService)
        // Still null after setup; only pause rebuilds the status views.
        assertNull(ClockWidgetProvider.getStatusViews())
        controller.pause()
        assertNotNull(ClockWidgetProvider.getStatusViews())

        // A later intent with bOnlyHome reaches the running activity through newIntent and stores
        // that feature too.
        controller.newIntent(Intent(app, zalrivo::class.java).putExtra("bOnlyHome", true))
        assertTrue(stored().isOnlyHomeEnabled())
    }
}
