/*
 * Runs the app end to end under Robolectric and prints what it shows instead of asserting. It
 * prints the settings screen's view tree, then a placed widget after an update broadcast and again
 * after a tap. After three seconds it prints the service overlay and the foreground notification.
 * describe walks a view tree depth first and prints one line per view.
 */
package com.zalrivo

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The start: opens the settings screen, places a widget, updates and taps it, lets the service tick. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * Each line holds the class name, the resource entry name when the id is positive, any text, a
     * checked state, the background's drawable resource and "(hidden)" unless VISIBLE; children
     * are indented two spaces per level.
     */
    private fun describe(view: View, indent: String = "") {
        val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val checked = (view as? CompoundButton)?.let { " checked=${it.isChecked}" } ?: ""
        val shown = if (view.visibility == View.VISIBLE) "" else " (hidden)"
        // createdFromResId is 0 for backgrounds not built from a resource, so takeIf drops it
        // before getResourceEntryName, which throws for an unknown id.
        val drawn = view.background?.let { shadowOf(it).createdFromResId }?.takeIf { it > 0 }?.let { " [${view.resources.getResourceEntryName(it)}]" } ?: ""
        println("$indent${view.javaClass.simpleName} $name$text$checked$drawn$shown")
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), "$indent  ")
    }

    @Test
    fun start() {
        Host.reset()
        ShadowSettings.setCanDrawOverlays(true)
        val app = Host.app
        println("== settings screen (zalrivo)")
        val screen = Robolectric.buildActivity(zalrivo::class.java).setup().get()
        describe(screen.findViewById<View>(android.R.id.content)!!)

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val provider = ComponentName(app, ClockWidgetProvider::class.java)
        val id = widgets.createWidget(ClockWidgetProvider::class.java, R.layout.hellowidget_layout1)
        // The update is sent as a launcher would, addressed to the provider with the new widget's
        // id.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        Host.idle(0)
        println("== widget $id after the update")
        describe(widgets.getViewFor(id))

        println("== a tap on the widget")
        // A tap on the widget body is expected to switch the lock on, which the println below
        // reports.
        widgets.getViewFor(id).findViewById<View>(R.id.widgetlayout)!!.performClick()
        Host.idle(0)
        describe(widgets.getViewFor(id))
        println("lock switched on: ${ProgressListenerTen.state.lockEnabled}")

        // idle(3000) gives the started service time to show its overlay and notification before
        // they are printed.
        Host.idle(3000)
        println("== after the service ticked for 3 s")
        println("service up: ${Host.service != null}, overlay shown: ${OnLock_Service.isDialVisible()}")
        println("lock button: ${OnLock_Service.getOverlayView()?.visibility == View.VISIBLE}")
        describe(OnLock_Service.getDialLayout()!!)
        val notification = shadowOf(Host.service!!.get()).lastForegroundNotification
        println("== foreground notification")
        describe(notification.contentView.apply(app, null))
    }
}
