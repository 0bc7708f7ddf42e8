/*
 * Robolectric tests that drive the running lock service through Host: each test stores settings,
 * starts the service, then touches the overlay button and lets wall-clock time pass so the
 * service's ticker acts on it. A connected LockAccessibilityService shadow records the global
 * actions performed, and Host.reset before and after every test gives fresh static state and an
 * empty store. Timing uses real sleeps in Host.pass plus an idled looper, so each wait leaves a
 * margin around the threshold it tests.
 */
package com.zalrivo

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.media.ExifInterface
import android.view.MotionEvent
import android.view.View
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Jobs 7, 8, 9, 11 and 16: the lock button and the clock as the ticker drives them. */
@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val app = Host.app
    private lateinit var accessibility: ShadowAccessibilityService

    @Before
    fun setUp() {
        Host.reset()
        // The overlay permission check passes for every test.
        ShadowSettings.setCanDrawOverlays(true)
        val service = Robolectric.buildService(LockAccessibilityService::class.java).create().get()
        // onServiceConnected is protected, so reflection calls it; it sets
        // LockAccessibilityService.instance, without which perform returns false and nothing is
        // recorded.
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        accessibility = shadowOf(service)
    }

    @After
    fun tearDown() {
        Host.reset()
    }

    private fun start(vararg settings: Pair<String, Any>) {
        // lockEnabled is stored with the test's settings so every later reload still has the lock
        // on; idle(0) then hands the start request to Host.runServices.
        Host.store("lockEnabled" to true, *settings)
        ClockWidgetProvider.startLockService(app, true)
        Host.idle(0)
    }

    private fun button() = OnLock_Service.getOverlayView()!!
    private fun dialView() = OnLock_Service.getDialView()!!.visibility
    private fun dialLayout() = OnLock_Service.getDialLayout()!!.visibility

    private fun touch(action: Int) {
        // After a stop the view may be null, and the touch is then skipped. Every event uses time
        // 0 and the same point.
        OnLock_Service.getOverlayView()?.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, 10f, 10f, 0))
    }

    /** A press held for ms; the ticker sees it when the ms have passed. */
    private fun hold(ms: Long) {
        // The down is seen first, Host.pass lets ms of wall clock go by with a ticker run, then
        // the up, then another 400 ms of looper time so the release is handled.
        touch(MotionEvent.ACTION_DOWN)
        Host.pass(ms)
        touch(MotionEvent.ACTION_UP)
        Host.idle(400)
    }

    /**
     * A zero-ms hold still idles 800 ms of looper time in all: 400 in pass and 400 after the up.
     */
    private fun tap() = hold(0)

    @Test
    fun tapActionsLockOpenTheSettingsToggleTouchAndStop() {
        // Two widgets exist so the settings intent can be checked for their ids.
        val ids = shadowOf(AppWidgetManager.getInstance(app)).createWidgets(ClockWidgetProvider::class.java, R.layout.hellowidget_layout1, 2)
        start()
        tap()
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), accessibility.globalActionsPerformed)

        // Host.store reloads the store, so the next tap already uses action 2.
        Host.store("buttonAction" to 2)
        tap()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, zalrivo::class.java), settings.component)
        assertArrayEquals(ids, settings.getIntArrayExtra("appWidgetIds"))

        Host.store("buttonAction" to 4)
        tap()
        // Action 4 disables the overlay and sets touchDisabled; setEnabled turns it back on so the
        // tap for action 1 still arrives.
        assertFalse(OnLock_Service.isEnabled())
        assertTrue(OnLock_Service.touchDisabled)

        Host.store("buttonAction" to 1)
        OnLock_Service.setEnabled(app, true)
        tap()
        // Action 1 stops the service; runServices destroys it once it stopped itself, and
        // lockEnabled is cleared.
        assertNull(Host.service)
        assertFalse(ProgressListenerTen.state.lockEnabled)
    }

    @Test
    fun withTheLockActionASingleTapLocksLaterAndADoubleTapStops() {
        start("lockActionEnabled" to true, "doubleTapEnabled" to true)
        tap()
        // With the lock action and double tap on, a single tap waits out the double-tap window;
        // 600 ms later the lock is performed, and two quick taps stop the service.
        assertTrue(accessibility.globalActionsPerformed.isEmpty())
        Host.pass(600)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), accessibility.globalActionsPerformed)
        tap()
        tap()
        assertNull(Host.service)
    }

    @Test
    fun hideActionHidesTheDialForThreeAndAHalfSeconds() {
        start("buttonAction" to 3)
        tap()
        assertEquals(View.GONE, dialView())
        Host.pass(3000)
        assertEquals(View.GONE, dialView())
        Host.pass(700)
        assertEquals(View.VISIBLE, dialView())
    }

    @Test
    fun aShortHoldStopsTheService() {
        start()
        // A 1000 ms hold is taken as a short hold and stops the service.
        hold(1000)
        assertNull(Host.service)
        assertFalse(ProgressListenerTen.state.lockEnabled)
    }

    @Test
    fun aLongHoldHidesTheButtonOrTheClockUntilTheHideDelay() {
        start("longPressHideEnabled" to true)
        // 2800 ms is past the long-press threshold; with longPressHideEnabled the button hides and
        // the dial stays, and without it the dial hides for hideDelay seconds, here 1.
        hold(2800)
        assertEquals(View.GONE, button().visibility)
        assertTrue(OnLock_Service.isDialVisible())

        Host.reset()
        start("hideDelay" to 1)
        hold(2800)
        assertEquals(View.GONE, dialView())
        Host.pass(1000)
        assertEquals(View.VISIBLE, dialView())
    }

    private fun foreground(packageName: String) {
        val usage = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        // A usage event stamped now, then 600 ms so the ticker's next ten-second query finds it.
        usage.addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND)
        Host.pass(600)
    }

    @Test
    fun foregroundAppDecidesWhatIsShown() {
        // A home activity in com.launcher makes getLauncherPackage answer com.launcher.
        val home = ResolveInfo()
        home.activityInfo = ActivityInfo()
        home.activityInfo.packageName = "com.launcher"
        home.activityInfo.name = "Home"
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home)
        // onlyHomeEnabled hides only the button away from home, onlyHomeClockEnabled hides only
        // the clock, and a listed app sets hidden and hides both.
        start("onlyHomeEnabled" to true)
        foreground("com.other")
        assertEquals(View.GONE, button().visibility)
        assertEquals(View.VISIBLE, dialLayout())
        foreground("com.launcher")
        assertEquals(View.VISIBLE, button().visibility)

        Host.store("onlyHomeEnabled" to false, "onlyHomeClockEnabled" to true)
        foreground("com.other")
        assertEquals(View.GONE, dialLayout())
        assertEquals(View.VISIBLE, button().visibility)
        foreground("com.launcher")
        assertEquals(View.VISIBLE, dialLayout())

        Host.store("onlyHomeClockEnabled" to false, "appListEnabled" to true, "appList" to setOf("com.listed"))
        foreground("com.listed")
        assertTrue(zalrivo.current().isHidden())
        assertEquals(listOf(View.GONE, View.GONE), listOf(button().visibility, dialLayout()))
        foreground("com.other")
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(button().visibility, dialLayout()))
    }

    @Test
    fun afterAnUnlockTheButtonComesBackAndTheClockHalfASecondLater() {
        start()
        val keyguard = shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
        // lockScreen with the keyguard reported locked hides the button; once unlocked, the next
        // tick shows it, and the clock follows after a further pass.
        OnLock_Service.lockScreen(app)
        keyguard.setKeyguardLocked(true)
        OnLock_Service.checkKeyguardState()
        assertEquals(View.GONE, button().visibility)
        keyguard.setKeyguardLocked(false)
        Host.idle(400)
        assertEquals(View.VISIBLE, button().visibility)
        assertEquals(View.GONE, dialLayout())
        Host.pass(600)
        assertEquals(View.VISIBLE, dialLayout())
    }

    @Test
    fun customDialImageIsShownUpright() {
        val file = File(app.filesDir, "okdial.png")
        // Written as JPEG despite the name so the EXIF tag can be saved into it; the 40x20 image
        // tagged ROTATE_90 must reach the dial as 20 wide and 40 high.
        file.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val exif = ExifInterface(file.absolutePath)
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
        exif.saveAttributes()
        start()
        val dial = OnLock_Service.getDialView()!!.dial!!
        assertEquals(listOf(20, 40), listOf(dial.width, dial.height))
    }
}
