package com.zalrivo

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The keep-alive ("revive") alarm. The service re-arms it on every minute change, so it only fires
 * once the service has stopped ticking; it then restarts the service if the lock is switched on.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (!ProgressListenerTen.loaded) {
            ProgressListenerTen.load(context)
        }
        if (ProgressListenerTen.state.lockEnabled) {
            ClockWidgetProvider.startLockService(context, false)
        }
    }

    companion object scheduler {
        fun setRevibeAlarm(context: Context, on: Boolean) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, Intent(context, AlarmReceiver::class.java),
                ClockWidgetProvider.updater.getPendingIntentFlags()
            )
            if (!on) {
                alarmManager.cancel(pendingIntent)
                return
            }
            val triggerAt = System.currentTimeMillis() + 120000L
            if (zalrivo.hasAlarmPermission(context)) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            }
        }
    }
}
