package com.zalrivo

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/** Carries out the global actions (lock, power menu, screenshot, back, close the shade) on API 28+. */
class LockAccessibilityService : AccessibilityService() {
    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    companion object {
        var instance: LockAccessibilityService? = null

        /** False when the service is not connected. */
        fun perform(action: Int): Boolean {
            return instance?.performGlobalAction(action) ?: false
        }
    }
}
