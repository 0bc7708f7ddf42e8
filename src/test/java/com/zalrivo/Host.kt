package com.zalrivo

import android.app.Application
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** Does Android's part for the tests: starts and stops OnLock_Service as the app asks, and lets time pass. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    var service: ServiceController<OnLock_Service>? = null

    /** A fresh install: the stored settings are empty, so loading gives the defaults. */
    fun reset() {
        service?.destroy()
        service = null
        ProgressListenerTen.load(app)
        zalrivo.current().setHidden(false)
        ClockWidgetProvider.updater.setStatusViews(null)
        ClockWidgetProvider.updater.setClickAllowed(true)
    }

    /** Stores a setting as the settings screen would, and reloads the store. */
    fun store(vararg values: Pair<String, Any>) {
        val e = app.getSharedPreferences("zalrivo", 0).edit()
        for ((k, v) in values) when (v) {
            is Boolean -> e.putBoolean(k, v)
            is Int -> e.putInt(k, v)
            is String -> e.putString(k, v)
            is Set<*> -> e.putStringSet(k, v.map { it.toString() }.toSet())
        }
        e.commit()
        ProgressListenerTen.load(app)
    }

    /** Hands every service start the app asked for to OnLock_Service, creating or destroying it as Android would. */
    fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(OnLock_Service::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, 0)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
    }

    /** Lets ms milliseconds pass on the main looper, the service's ticker included. */
    fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        runServices()
    }
}
