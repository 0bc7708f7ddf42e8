/*
 * Exercises the running lock service under Robolectric. setUp resets Host, adds an accelerometer
 * to the shadow sensor manager and connects a LockAccessibilityService whose shadow records global
 * actions. It then stores lockEnabled and starts the lock service through ClockWidgetProvider.
 * Tests drive the service through provider commands, sensor events, the notification's remote
 * views and fired alarms. They check the overlay, the recorded global actions and the keep-alive
 * alarms, moving time forward with Host.idle and Host.pass, so checks on delayed actions depend on
 * those amounts.
 */
package com.zalrivo

import android.accessibilityservice.AccessibilityService
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Process
import android.provider.Settings
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers

/** Jobs 5, 6, 10, 12 and 14: the running service, its commands, shakes and the keep-alive alarm. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    /**
     * Shadows of the sensor and alarm managers are taken once per test instance, so the sensor
     * added in setUp and the alarms the service sets are read through the same objects the
     * assertions use.
     */
    private val app = Host.app
    private val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * Set in setUp from the connected accessibility service; its globalActionsPerformed list is
     * where the tests observe lock, back, power-menu, screenshot and dismiss commands.
     */
    private lateinit var accessibility: ShadowAccessibilityService

    @Before
    fun setUp() {
        Host.reset()
        ShadowSettings.setCanDrawOverlays(true)
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val service = Robolectric.buildService(LockAccessibilityService::class.java).create().get()
        // Robolectric's create() runs only onCreate, so onServiceConnected is called by reflection
        // to bring the service into its connected state; the shadow is taken afterwards from the
        // same instance.
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        accessibility = shadowOf(service)
        // lockEnabled is stored before startLockService so the started service finds the lock
        // switched on; idle(0) lets the start take effect before any test checks the overlay.
        Host.store("lockEnabled" to true)
        ClockWidgetProvider.startLockService(app, true)
        Host.idle(0)
    }

    @After
    fun tearDown() {
        Host.reset()
    }

    /**
     * Keeps only alarms whose PendingIntent targets AlarmReceiver, which separates the keep-alive
     * alarm from other scheduled alarms.
     */
    private fun keepAliveAlarms() = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == AlarmReceiver::class.java.name }

    @Test
    fun startShowsOverlayNotificationTickerAndShakeListener() {
        assertTrue(OnLock_Service.isDialVisible())
        assertEquals(View.VISIBLE, OnLock_Service.getOverlayView()!!.visibility)
        assertEquals(View.VISIBLE, OnLock_Service.getDialLayout()!!.visibility)
        // A non-empty listener list shows the shake detector registered on the accelerometer added
        // in setUp.
        assertFalse(sensors.listeners.isEmpty())
        val notification = shadowOf(Host.service!!.get()).lastForegroundNotification
        assertEquals(R.layout.hellowidget_layout_statusbar, notification.contentView.layoutId)
        // the ticker re-arms the keep-alive alarm about two minutes ahead
        Host.pass(300)
        // single() also checks that re-arming leaves one keep-alive alarm rather than adding
        // another; the accepted window is 110 to 120 seconds ahead, so an alarm set a few seconds
        // before the check still passes.
        val alarm = keepAliveAlarms().single()
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 110000L..120000L)
        // and, at its first hour change, re-posts the notification from fresh status views
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(7)
        assertNotNull(posted.contentView)
        // the notification's lock button locks about a second later
        val views = posted.contentView.apply(app, null)
        views.findViewById<View>(R.id.widgetlayoutbg1)!!.performClick()
        Host.idle(0)
        // An empty list right after the click shows the lock is delayed rather than immediate;
        // after 1100 ms exactly one lock-screen action is recorded.
        assertTrue(accessibility.globalActionsPerformed.isEmpty())
        Host.pass(1100)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), accessibility.globalActionsPerformed)
    }

    @Test
    fun commandsRunTheirGlobalActionsAndStop() {
        // All four commands are sent before idling, so the assertion also checks that the actions
        // run in the order they were sent.
        ClockWidgetProvider.startBackService(app)
        ClockWidgetProvider.showPowerMenu(app)
        ClockWidgetProvider.takeScreenshot(app)
        ClockWidgetProvider.dismissDialog(app)
        Host.idle(0)
        assertEquals(
            listOf(
                AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_POWER_DIALOG,
                AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT, AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE
            ),
            accessibility.globalActionsPerformed
        )
        // Stopping must clear Host.service, hide the dial, cancel the keep-alive alarm and persist
        // lockEnabled as false; load reads the setting back from storage, so the check is on the
        // stored value.
        OnLock_Service.stopLockService(app)
        Host.idle(0)
        assertNull(Host.service)
        assertFalse(OnLock_Service.isDialVisible())
        assertTrue(keepAliveAlarms().isEmpty())
        ProgressListenerTen.load(app)
        assertFalse(ProgressListenerTen.state.lockEnabled)
    }

    @Test
    fun permissionRequestsOpenSettingsAndReopenTheScreenOnceGranted() {
        // While usage access is missing, the request opens the usage-access settings once; the
        // second nextStartedActivity being null shows no repeat launch within 400 ms.
        ClockWidgetProvider.requestPermission2OnlyHome(app, true)
        Host.idle(400)
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertNull(shadowOf(app).nextStartedActivity)
        // Access is granted through the AppOps shadow; the next idle must reopen the screen with
        // bOnlyHome set, and a further 400 ms must start nothing more, so the reopen happens once.
        shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        Host.idle(400)
        val reopened = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, zalrivo::class.java), reopened.component)
        assertTrue(reopened.getBooleanExtra("bOnlyHome", false))
        Host.idle(400)
        assertNull(shadowOf(app).nextStartedActivity)

        // Same pattern for accessibility: the settings screen opens, then listing
        // LockAccessibilityService in the secure setting in its flattened package/class form makes
        // the next idle reopen the screen with bOn set.
        ClockWidgetProvider.requestPermission3(app, true)
        Host.idle(400)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, LockAccessibilityService::class.java).flattenToString())
        Host.idle(400)
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra("bOn", false))
    }

    @Test
    fun secondsRedrawTheClockEverySecond() {
        // labelTop "ss.SSS" formats as seconds and milliseconds, so two redraws 1100 ms apart, for
        // example 12.345 and 13.445, cannot give the same text.
        Host.store("lockEnabled" to true, "modeIndex" to 1, "secondsHandEnabled" to true, "labelTop" to "ss.SSS")
        ClockWidgetProvider.updater.updateLockScreen(app, android.appwidget.AppWidgetManager.getInstance(app))
        Host.pass(0)
        val first = Host.labels()[0]
        Host.pass(1100)
        assertNotEquals(first, Host.labels()[0])
    }

    /**
     * Sends a resting reading of 9.8 on z followed by 22, a jump the listener is expected to take
     * as a shake, then sleeps 1050 ms of real time so consecutive shakes are more than a second
     * apart.
     */
    private fun shake() {
        val sensor = sensors.getSensorList(Sensor.TYPE_ACCELEROMETER)[0]
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(0f, 0f, 9.8f)).build())
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(0f, 0f, 22f)).build())
        Thread.sleep(1050)
    }

    @Test
    fun shakeTogglesTheClockOpensTheDummyScreenOrLocks() {
        // With canLockScreen stored, a shake locks the screen instead of toggling the dial.
        Host.store("lockEnabled" to true, "canLockScreen" to true)
        shake()
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), accessibility.globalActionsPerformed)

        // With the dial stored as visible, each shake flips the dial layout: VISIBLE to GONE, then
        // back to VISIBLE.
        Host.store("lockEnabled" to true, "isDialVisible" to true)
        shake()
        assertEquals(View.GONE, OnLock_Service.getDialLayout()!!.visibility)
        shake()
        assertEquals(View.VISIBLE, OnLock_Service.getDialLayout()!!.visibility)

        // With the lock off and dummy mode stored, a shake opens CDummyActivity instead.
        Host.store("lockEnabled" to false, "isDialVisible" to false, "isDummyMode" to true)
        shake()
        assertEquals(ComponentName(app, CDummyActivity::class.java), shadowOf(app).nextStartedActivity.component)
    }

    @Test
    fun keepAliveAlarmRestartsAStoppedServiceWhileTheLockIsOn() {
        // pass(0) lets the ticker schedule the keep-alive alarm before it is captured.
        Host.pass(0)
        val alarm = keepAliveAlarms().single()
        // The service is destroyed and Host.service cleared by hand while lockEnabled is still
        // stored as true; firing the captured alarm must then start a new service and show the
        // dial again.
        Host.service!!.destroy()
        Host.service = null
        alarms.fireAlarm(alarm)
        Host.idle(0)
        assertTrue(OnLock_Service.isDialVisible())
        assertNotNull(Host.service)
    }
}
