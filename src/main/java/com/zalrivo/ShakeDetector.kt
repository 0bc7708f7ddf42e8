package com.zalrivo

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class ShakeDetector : SensorEventListener {

    override fun onSensorChanged(se: SensorEvent) {
        // Shakes are ignored unless dummy mode is on or the clock is active.
        if (!ProgressListenerTen.state.isDummyMode && !ClockWidgetProvider.updater.isClockActive) {
            return
        }
        val v = se.values
        val x = v[0]
        val y = v[1]
        val z = v[2]
        // touchOffsetY holds the previous magnitude and touchOffsetX the newest, so delta is the
        // jump between consecutive readings.
        OnLock_Service.touchOffsetY = OnLock_Service.touchOffsetX
        OnLock_Service.touchOffsetX = Math.sqrt((x * x + y * y + z * z).toDouble()).toFloat()
        val delta = OnLock_Service.touchOffsetX - OnLock_Service.touchOffsetY
        // Low-pass filtered change in acceleration magnitude; a high value means a shake
        OnLock_Service.shakeThreshold = OnLock_Service.shakeThreshold * 0.9f + delta
        // Example: from rest near 9.8, one reading of 22 adds 12.2 and crosses the threshold.
        if (OnLock_Service.shakeThreshold > 12f) {
            // Drops shakes within one second of the last handled one.
            if (System.currentTimeMillis() - OnLock_Service.resumeTime < 1000) {
                return
            }
            OnLock_Service.resumeTime = System.currentTimeMillis()
            OnLock_Service.shakeThreshold = 0f
            // Both magnitudes restart at standard gravity, so a device at rest yields a delta near
            // zero.
            OnLock_Service.touchOffsetX = SensorManager.GRAVITY_EARTH
            OnLock_Service.touchOffsetY = SensorManager.GRAVITY_EARTH
            OnLock_Service.launchOverlay()
            if (ProgressListenerTen.state.isDialVisible) {
                OnLock_Service.setTouchActive(!OnLock_Service.isDialShown)
                OnLock_Service.checkKeyguardState()
            } else if (!ClockWidgetProvider.updater.isClockActive) {
                if (ProgressListenerTen.state.isDummyMode) {
                    val launchIntent = Intent()
                    launchIntent.setClass(OnLock_Service.context!!, CDummyActivity::class.java)
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    OnLock_Service.context!!.startActivity(launchIntent)
                }
            } else if (ProgressListenerTen.state.canLockScreen) {
                OnLock_Service.lockScreen(OnLock_Service.context!!)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
