/*
 * Turns accelerometer readings into shake gestures that toggle a dial, open CDummyActivity or lock
 * the screen. Each event updates magnitudes and a filtered shake level kept as shared static state
 * on OnLock_Service. Once that level passes 12, and at least a second has passed since the last
 * shake, the state resets and one action is chosen from ProgressListenerTen and
 * ClockWidgetProvider flags.
 */
package com.zalrivo

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class ShakeDetector : SensorEventListener {

    override fun onSensorChanged(se: SensorEvent) {
        // Readings are dropped unless dummy mode is on or the clock is active.
        if (!ProgressListenerTen.state.isDummyMode && !ClockWidgetProvider.updater.isClockActive) {
            return
        }
        val v = se.values
        val x = v[0]
        val y = v[1]
        val z = v[2]
        // delta is the jump between consecutive readings.
        OnLock_Service.lastAccelMagnitude = OnLock_Service.accelMagnitude
        OnLock_Service.accelMagnitude = Math.sqrt((x * x + y * y + z * z).toDouble()).toFloat()
        val delta = OnLock_Service.accelMagnitude - OnLock_Service.lastAccelMagnitude
        // Low-pass filtered change in acceleration magnitude; a high value means a shake
        OnLock_Service.shakeLevel = OnLock_Service.shakeLevel * 0.9f + delta
        // Example: a level of 5 followed by a delta of 8 gives 5 × 0.9 + 8 = 12.5, which fires a
        // shake.
        if (OnLock_Service.shakeLevel > 12f) {
            // Within 1000 ms of the last shake this returns without resetting, so the level only
            // decays.
            if (System.currentTimeMillis() - OnLock_Service.lastShakeTime < 1000) {
                return
            }
            OnLock_Service.lastShakeTime = System.currentTimeMillis()
            OnLock_Service.shakeLevel = 0f
            // Both magnitudes are reset to resting gravity, so the next delta is not measured
            // against the shake peak.
            OnLock_Service.accelMagnitude = SensorManager.GRAVITY_EARTH
            OnLock_Service.lastAccelMagnitude = SensorManager.GRAVITY_EARTH
            OnLock_Service.launchOverlay()
            if (ProgressListenerTen.state.isDialVisible) {
                OnLock_Service.showDial(!OnLock_Service.isDialShown)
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
