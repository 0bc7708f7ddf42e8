package com.zalrivo

import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.lang.reflect.Modifier
import java.time.Duration

/** Does Android's part for the tests: starts and stops OnLock_Service as the app asks, and lets time pass. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    var service: ServiceController<OnLock_Service>? = null

    // The app's static state as first loaded, before any test ran
    private val fresh = listOf(OnLock_Service::class.java, ClockWidgetProvider::class.java, zalrivo::class.java)
        .flatMap { it.declaredFields.toList() }
        .filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }
        .onEach { it.isAccessible = true }
        .associateWith { it.get(null) }

    /** A fresh install in a new process: static state as first loaded, and no stored settings, so loading gives the defaults. */
    fun reset() {
        service?.destroy()
        service = null
        fresh.forEach { (field, value) -> field.set(null, value) }
        app.getSharedPreferences("zalrivo", 0).edit().clear().commit()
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
        // as the settings screen does on leaving: the widgets' views are stale
        ClockWidgetProvider.updater.setClickAllowed(true)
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

    /** The clock's two labels. */
    fun labels(): List<String> {
        val texts = (OnLock_Service.getDialLayout() as ViewGroup).getChildAt(2) as ViewGroup
        return (0 until texts.childCount).map { (texts.getChildAt(it) as TextView).text.toString() }
    }

    /** Runs what the main looper has due within ms of its clock, the service's ticks included. */
    fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        runServices()
    }

    /** The app reads the wall clock: lets ms of it pass, then lets the ticker run. */
    fun pass(ms: Long) {
        Thread.sleep(ms)
        idle(400)
    }
}
