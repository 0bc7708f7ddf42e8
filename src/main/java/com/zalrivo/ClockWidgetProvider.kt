/*
 * Drives a home-screen app widget plus a status-bar view, addressed by the id -2, that both show
 * and toggle the lockEnabled flag kept in ProgressListenerTen.state. onReceive routes broadcasts:
 * the update action re-arms a daily repeating alarm that sends that same update action again, the
 * disabled action cancels that alarm, and any action containing "okopenthedoor" (sent by
 * createClickIntent's PendingIntents) either opens the zalrivo activity or flips lockEnabled,
 * starts or stops OnLock_Service and redraws the widgets. updateAllWidgets rebuilds RemoteViews
 * into remoteViewsList only while clickAllowed is true, then hands every holder to
 * updateRemoteViews. The companion's flags and lists are shared by every caller for as long as the
 * process lives, and most remaining functions start OnLock_Service with one boolean extra.
 */
package com.zalrivo

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.RemoteViews
import java.io.File
import java.util.Calendar

/**
 * Every piece of state lives in the companion object updater rather than in the receiver instance,
 * so it is shared by whatever instance handles a broadcast and by other classes that call the
 * companion directly.
 */
class ClockWidgetProvider : AppWidgetProvider() {

    /**
     * A mutable slot for one nullable Bitmap; clearBitmaps sets each holder's bitmap to null
     * before it empties bitmapList.
     */
    class BitmapHolder {
        var bitmap: Bitmap? = null
    }

    /**
     * Pairs one built RemoteViews with the widget id it is meant for. updateAllWidgets adds one
     * holder per id to remoteViewsList, and updateRemoteViews later reads both values back; the id
     * -2 marks the status-bar view rather than a placed app widget.
     */
    class RemoteViewsHolder {
        private var remoteViews: RemoteViews? = null
        /**
         * Stays 0 until setWidgetId runs; updateAllWidgets sets it on every holder before adding
         * the holder to the list.
         */
        private var widgetId: Int = 0

        fun getRemoteViews(): RemoteViews? {
            return remoteViews
        }

        fun setRemoteViews(views: RemoteViews?) {
            remoteViews = views
        }

        fun getWidgetId(): Int {
            return widgetId
        }

        fun setWidgetId(id: Int) {
            widgetId = id
        }
    }

    /**
     * Removing single widgets does nothing here; the alarm is cancelled only when
     * ACTION_APPWIDGET_DISABLED reaches onReceive.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // AppWidgetProvider's own dispatch runs first, so an update broadcast has already passed
        // through onUpdate and updateAllWidgets before the branch below re-arms the alarm.
        super.onReceive(context, intent)
        val action = intent!!.action
        // The daily alarm sends this same action, so each firing lands here too and calls
        // scheduleDailyAlarm again, which moves the first trigger to the next 00:00:01.
        if (action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            // Widget güncellemesi geldiğinde günlük alarmı kur
            scheduleDailyAlarm(context)
        } else if (action == AppWidgetManager.ACTION_APPWIDGET_DISABLED) {
            // Son widget kaldırıldığında alarmı iptal et
            cancelAlarm(context)
        } else if (action!!.contains("okopenthedoor")) {
            // createClickIntent sets the action to "okopenthedoor" followed by the widget id, so
            // contains() matches a click from any widget whatever its id. The extras carry
            // bButton, viewId and appWidgetIds.
            val extras = intent.extras
            val isButton = extras!!.getBoolean("bButton")
            // Set before either early return, so whatever happens next, the next updateAllWidgets
            // rebuilds every RemoteViews instead of re-sending the cached ones.
            setClickAllowed(true)
            // A tap on mybutton (bButton true) opens the zalrivo activity and leaves lockEnabled
            // unchanged. FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
            // activity, and SINGLE_TOP with CLEAR_TOP brings back an existing instance instead of
            // stacking a new one.
            if (isButton) {
                val it = Intent()
                it.setClass(context, zalrivo::class.java)
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(it)
                return
            }

            // On API 23 and above, a click on the layout without the draw-over-other-apps
            // permission opens the activity instead of toggling. So lockEnabled is flipped here
            // only below API 23 or when that permission is held.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                val it = Intent()
                it.setClass(context, zalrivo::class.java)
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(it)
                return
            }

            // State is read from storage only while loaded is false, so an in-memory state is
            // toggled as it stands.
            if (!com.zalrivo.ProgressListenerTen.loaded) {
                com.zalrivo.ProgressListenerTen.load(context)
            }
            val state = com.zalrivo.ProgressListenerTen.state
            // The flipped value is written through save before the service is started or stopped.
            state.lockEnabled = !state.lockEnabled
            com.zalrivo.ProgressListenerTen.save(context)

            // New value false: stopLockService, which sends its stop intent only while the dial is
            // visible. New value true: startLockService with force true, which sends the start
            // intent whatever isDialVisible reports.
            if (!com.zalrivo.ProgressListenerTen.state.lockEnabled) {
                stopLockService(context)
            } else {
                startLockService(context, true)
            }

            // These two calls run after either branch, so they happen whether the lock was just
            // turned on or off.
            OnLock_Service.showDial(true)
            OnLock_Service.checkKeyguardState()

            // Tüm yerleştirilmiş widget'ları güncelle
            val widgetManager = AppWidgetManager.getInstance(context)
            // The ids are fetched fresh from AppWidgetManager instead of read from the intent's
            // appWidgetIds extra, so a widget placed after the PendingIntent was built is redrawn
            // too. The status-bar id -2 is never in this array.
            val allWidgetIds = widgetManager.getAppWidgetIds(
                ComponentName(context, ClockWidgetProvider::class.java)
            )
            // With an empty array the loop below would already do nothing; either way no widget is
            // touched.
            if (allWidgetIds.isNotEmpty()) {
                for (widgetId in allWidgetIds) {
                    // updateWidget draws a fresh, simpler layout for each id and leaves
                    // remoteViewsList alone. Because clickAllowed was set to true above, the next
                    // updateAllWidgets still rebuilds the full views.
                    updateWidget(context, widgetManager, widgetId, allWidgetIds)
                }
            }

            // Runs after the save call above, so this increment is held only in memory until some
            // later save writes the state.
            com.zalrivo.ProgressListenerTen.state.launchCount = com.zalrivo.ProgressListenerTen.state.launchCount + 1
        }
    }

    /**
     * The ids here come from the update intent's extra. updateAllWidgets appends the status-bar id
     * -2 itself.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        updateAllWidgets(context, appWidgetManager, appWidgetIds)
    }

    /**
     * One shared object for all receiver instances and outside callers. clickAllowed works as a
     * "rebuild needed" flag for updateAllWidgets, and updating keeps a second call from running
     * while a first is still in progress.
     */
    companion object updater {
        /**
         * firstRun, busy and locked are written within this file only by updateLockScreen and are
         * exposed through the getters and setters below.
         */
        private var firstRun = false
        private var busy = false
        private var locked = false
        private var updating = false
        /**
         * Holds the PendingIntent last handed to setRepeating. It is null in a new process, which
         * is why cancelAlarm looks it up again.
         */
        private var alarmIntent: PendingIntent? = null
        /**
         * The RemoteViews last built for id -2. updateAllWidgets stores it here during a rebuild,
         * so getStatusViews returns the most recent status-bar layout.
         */
        private var statusViews: RemoteViews? = null
        /**
         * Starts true so the first updateAllWidgets builds views. It goes back to false after each
         * successful push, and becomes true again after a click, a change in the id set, or any
         * caught exception.
         */
        private var clickAllowed = true
        /**
         * Stored and returned only; nothing in this file reads it for a decision.
         */
        private var refreshAllowed = true
        /**
         * Cache of built views, one holder per id from the last rebuild; created once and cleared
         * at the start of each rebuild.
         */
        private var remoteViewsList: ArrayList<RemoteViewsHolder>? = null
        /**
         * Ids seen by the last updateAllWidgets, including -2. It is recreated empty whenever a
         * rebuild is already pending, so every incoming id then counts as new.
         */
        private var widgetIds: ArrayList<Int>? = null
        private var bitmapList: ArrayList<BitmapHolder>? = null

        fun getClickAllowed(): Boolean { return this.clickAllowed }

        fun getRefreshAllowed(): Boolean { return this.refreshAllowed }

        /**
         * Passing true makes the next updateAllWidgets rebuild all views, and makes
         * updateLockScreen run its refresh block.
         */
        fun setClickAllowed(value: Boolean) {
            this.clickAllowed = value
        }

        fun setRefreshAllowed(value: Boolean) {
            this.refreshAllowed = value
        }

        fun getFirstRun(): Boolean {
            return firstRun
        }

        fun getBusy(): Boolean {
            return busy
        }

        fun getLocked(): Boolean {
            return locked
        }

        fun setFirstRun(value: Boolean) {
            firstRun = value
        }

        fun setBusy(value: Boolean) {
            busy = value
        }

        fun setLocked(value: Boolean) {
            locked = value
        }

        /**
         * Cancels both the PendingIntent and the alarm. After a process restart alarmIntent is
         * null, so the alarm's PendingIntent is looked up again by its request code and action.
         */
        fun cancelAlarm(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (alarmIntent == null) {
                // FLAG_NO_CREATE makes getBroadcast return null when no matching PendingIntent
                // exists, and then nothing is cancelled. Intent matching compares the action and
                // component but not extras, so this lookup finds the one scheduleDailyAlarm
                // created despite its widget-id extra.
                alarmIntent = PendingIntent.getBroadcast(
                    context, 0,
                    Intent(context, ClockWidgetProvider::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE),
                    PendingIntent.FLAG_NO_CREATE or getImmutableFlag()
                )
            }
            if (alarmIntent != null) {
                alarmIntent!!.cancel()
                alarmManager.cancel(alarmIntent!!)
            }
        }

        /** The lock service is switched on. */
        val isClockActive: Boolean
            get() = com.zalrivo.ProgressListenerTen.state.lockEnabled

        /** A home-screen widget is placed: widgetIds holds an id other than the status bar's -2. */
        fun hasWidget(): Boolean {
            // A null widgetIds, before the first update, gives null == true, which is false.
            // Examples: [-2] gives false and [17, -2] gives true.
            return widgetIds?.any { it != -2 } == true
        }

        fun getStatusViews(): RemoteViews? {
            return statusViews
        }

        fun setStatusViews(views: RemoteViews?) {
            statusViews = views
        }

        /**
         * Builds the same update intent the system sends, carrying the ids placed now. When the
         * alarm fires, the broadcast runs through onReceive, super.onReceive, onUpdate and
         * updateAllWidgets, then back into this function.
         */
        private fun scheduleDailyAlarm(context: Context) {
            val intent = Intent(context, ClockWidgetProvider::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            intent.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(ComponentName(context, ClockWidgetProvider::class.java))
            )

            // İlk tetikleme: bir sonraki gün 00:00:01
            val cal = Calendar.getInstance()
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)
            // Seconds since midnight decide the day. At 14:30:05 that is 52205, which is at least
            // 1, so the target is tomorrow at 00:00:01. Only at exactly 00:00:00 (0 seconds) does
            // it stay today, one second ahead. Calendar is lenient by default, so January 31 plus
            // one becomes February 1. This set call leaves the MILLISECOND field as it was, so the
            // trigger carries the current millisecond remainder.
            cal.set(
                year, month,
                if (cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND) >= 1) day + 1 else day,
                0, 0, 1
            )

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Request code 0 plus FLAG_UPDATE_CURRENT means each reschedule reuses the same
            // PendingIntent and replaces its widget-id extra. The reference is kept in the
            // companion for cancelAlarm.
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, getPendingIntentFlags())
            // Günlük tekrarlayan alarm
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                cal.timeInMillis,
                86400000L,
                alarmIntent!!
            )
        }

        /**
         * Does nothing while lockEnabled is false. While clickAllowed is true it makes sure the
         * service runs, reloads the state and resets the busy, firstRun and locked flags. An
         * exception there returns early with clickAllowed set to true, skipping
         * OnLock_Service.updateWidget. Otherwise updateWidget is called and clickAllowed is
         * cleared, so later calls skip the refresh block until a click or id change sets it again.
         */
        fun updateLockScreen(context: Context?, appWidgetManager: AppWidgetManager) {
            if (com.zalrivo.ProgressListenerTen.state.lockEnabled) {
                if (getClickAllowed()) {
                    try {
                        // Starts the service without force only while no dial is visible. When a
                        // dial is already shown, setAnimating(false) is called on it instead.
                        if (!OnLock_Service.isDialVisible()) {
                            startLockService(context!!, false)
                        } else {
                            OnLock_Service.setAnimating(false)
                        }
                        // Unlike onReceive and updateAllWidgets, this reads the state again even
                        // when loaded is already true.
                        com.zalrivo.ProgressListenerTen.load(context!!)
                        setBusy(false)
                        setFirstRun(true)
                        // locked is true only when modeIndex equals 1; any other value, including
                        // 0 and 2, gives false.
                        setLocked(com.zalrivo.ProgressListenerTen.state.modeIndex == 1)
                        val labelTop = com.zalrivo.ProgressListenerTen.state.labelTop
                        val labelBottom = com.zalrivo.ProgressListenerTen.state.labelBottom
                        if (getBusy()) {
                            val z = containsUnquotedS(labelTop) || containsUnquotedS(labelBottom)
                            if (!z) {
                                setBusy(false)
                            }
                        } else {
                            labelTop.replace("s", "").replace("S", "").trim { it <= ' ' }
                            labelBottom.replace("s", "").replace("S", "").trim { it <= ' ' }
                        }
                    } catch (e: Exception) {
                        setClickAllowed(true)
                        return
                    }
                }
                OnLock_Service.updateWidget(context!!)
                setClickAllowed(false)
            }
        }

        fun updateAllWidgets(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
            // A call that arrives while another is running returns at once without drawing
            // anything. updating is reset on both the normal exit and the caught-exception exit.
            if (this.updating) {
                return
            }
            this.updating = true
            // When a rebuild is already pending, widgetIds starts empty, so every id below is
            // added again.
            if (this.widgetIds == null || getClickAllowed()) {
                this.widgetIds = ArrayList()
            }
            if (this.bitmapList == null || getClickAllowed()) {
                this.bitmapList = ArrayList()
            }
            if (this.remoteViewsList == null) {
                this.remoteViewsList = ArrayList()
            }
            // Mevcut appWidgetIds + status bar widget ID'sini ekle (ID = -2)
            val allIds = ArrayList<Int>()
            for (id in appWidgetIds) {
                allIds.add(id)
            }
            // -2 is appended after the real ids, so the status-bar view is built last. The i < -1
            // test further down picks it out when publishing.
            allIds.add(-2)  // Status bar widget için özel ID
            val allIdsArray = toIntArray(allIds)
            // removeMissingIds drops ids that are no longer supplied, and addWidgetId records new
            // ones; either change forces a rebuild. Example: cached [5, -2] with incoming [5, 9]
            // gives allIds [5, 9, -2]. Nothing is removed, 9 is added, so clickAllowed becomes
            // true.
            if (removeMissingIds(allIdsArray)) {
                setClickAllowed(true)
            }
            for (id in allIdsArray) {
                if (addWidgetId(id)) {
                    setClickAllowed(true)
                }
            }
            // With no click and no change in ids since the last push, this whole block is skipped
            // and the loop after it re-sends the cached remoteViewsList.
            if (getClickAllowed()) {
                try {
                    clearBitmaps()
                    if (!com.zalrivo.ProgressListenerTen.loaded) {
                        com.zalrivo.ProgressListenerTen.load(context)
                    }
                    // Emptied before the loop, so after a complete rebuild the list holds exactly
                    // one holder for each id in allIdsArray, in the same order.
                    this.remoteViewsList!!.clear()
                    val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                    // Chooses statusLayoutLocked while the keyguard is showing and
                    // statusLayoutUnlocked otherwise. Android 9 and above ask isKeyguardLocked;
                    // older versions ask inKeyguardRestrictedInputMode.
                    val statusLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (keyguardManager.isKeyguardLocked) com.zalrivo.ProgressListenerTen.state.statusLayoutLocked else com.zalrivo.ProgressListenerTen.state.statusLayoutUnlocked
                    } else {
                        if (keyguardManager.inKeyguardRestrictedInputMode()) com.zalrivo.ProgressListenerTen.state.statusLayoutLocked else com.zalrivo.ProgressListenerTen.state.statusLayoutUnlocked
                    }
                    for (i in allIdsArray) {
                        var remoteViews: RemoteViews? = null
                        if (i == -2) {
                            // Status bar widget için özel layout (statusLayout değerine göre)
                            remoteViews = when (statusLayout) {
                                0 -> RemoteViews("com.zalrivo", R.layout.hellowidget_layout_statusbar)
                                1 -> RemoteViews("com.zalrivo", R.layout.hellowidget_layout_statusbar1)
                                2 -> RemoteViews("com.zalrivo", R.layout.hellowidget_layout_statusbar2)
                                3 -> RemoteViews("com.zalrivo", R.layout.hellowidget_layout_statusbar3)
                                4 -> RemoteViews("com.zalrivo", R.layout.hellowidget_layout_statusbar4)
                                5 -> RemoteViews("com.zalrivo", R.layout.hellowidget_layout_statusbar5)
                                6 -> RemoteViews("com.zalrivo", R.layout.hellowidget_layout_statusbar6)
                                7 -> RemoteViews("com.zalrivo", R.layout.hellowidget_layout_statusbar7)
                                else -> RemoteViews("com.zalrivo", R.layout.hellowidget_layout_statusbar3)
                            }
                            // Arka plan görünürlüğünü ayarla
                            if (com.zalrivo.ProgressListenerTen.state.showStatusBg) {
                                // showStatusBg controls only the visibility of widgetlayoutbg3.
                                // What that view shows is set later, as a check drawable or a
                                // tinted check bitmap.
                                remoteViews.setViewVisibility(R.id.widgetlayoutbg3, View.VISIBLE)
                            } else {
                                remoteViews.setViewVisibility(R.id.widgetlayoutbg3, View.GONE)
                            }
                        } else {
                            remoteViews = RemoteViews("com.zalrivo", R.layout.hellowidget_layout1)
                        }
                        // Each new view starts with widgetscreenshot and widgetlayoutbg at a
                        // transparent color, a transparent resource and no bitmap. So a branch
                        // below that sets only one of these three leaves the other two cleared.
                        remoteViews.setInt(R.id.widgetscreenshot, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                        remoteViews.setInt(R.id.widgetscreenshot, "setBackgroundResource", android.R.color.transparent)
                        remoteViews.setImageViewBitmap(R.id.widgetscreenshot, null)
                        remoteViews.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                        remoteViews.setInt(R.id.widgetlayoutbg, "setBackgroundResource", android.R.color.transparent)
                        remoteViews.setImageViewBitmap(R.id.widgetlayoutbg, null)
                        // An empty bgPath uses the built-in or user icons: the status view gets
                        // three buttons and a check, and home widgets get the launcher icon. Any
                        // other bgPath gives the status view plain default drawables and home
                        // widgets the okbg1.png image.
                        if (com.zalrivo.ProgressListenerTen.state.bgPath == "") {
                            if (i == -2) {
                                // Temizleme
                                remoteViews.setInt(R.id.widgetlayoutbg1, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                                remoteViews.setInt(R.id.widgetlayoutbg1, "setBackgroundResource", android.R.color.transparent)
                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg1, null)
                                remoteViews.setInt(R.id.widgetscreenshot, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                                remoteViews.setInt(R.id.widgetscreenshot, "setBackgroundResource", android.R.color.transparent)
                                remoteViews.setImageViewBitmap(R.id.widgetscreenshot, null)
                                remoteViews.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                                remoteViews.setInt(R.id.widgetlayoutbg, "setBackgroundResource", android.R.color.transparent)
                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg, null)
                                remoteViews.setInt(R.id.widgetlayoutbg3, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                                remoteViews.setInt(R.id.widgetlayoutbg3, "setBackgroundResource", android.R.color.transparent)
                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg3, null)
                                // The screenshot slot is shown only on Android 9 or above, and
                                // only when screenshotDisabled is false.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !com.zalrivo.ProgressListenerTen.state.screenshotDisabled) {
                                    remoteViews.setViewVisibility(R.id.widgetscreenshot, View.VISIBLE)
                                } else {
                                    remoteViews.setViewVisibility(R.id.widgetscreenshot, View.GONE)
                                }
                                if (com.zalrivo.ProgressListenerTen.state.widgetBgHidden) {
                                    remoteViews.setViewVisibility(R.id.widgetlayoutbg, View.GONE)
                                } else {
                                    remoteViews.setViewVisibility(R.id.widgetlayoutbg, View.VISIBLE)
                                }

                                val colors = com.zalrivo.ProgressListenerTen.state.colors
                                // colors[88..91] and colors[92..95] are two A, R, G, B groups:
                                // color1 for icons and color2 for their backing plate. color3 is
                                // color2 forced fully opaque. So the default test below ignores
                                // color2's alpha: R, G, B of 255, 255, 255 count as white even
                                // when colors[92] is 0.
                                val color1 = Color.argb(colors[88], colors[89], colors[90], colors[91])
                                val color2 = Color.argb(colors[92], colors[93], colors[94], colors[95])
                                val color3 = Color.argb(255, colors[93], colors[94], colors[95])

                                // Varsayılan renkler (siyah ikon, beyaz zemin): hazır drawable'lar kullanılır
                                if (color1 == Color.BLACK && color3 == Color.WHITE) {
                                    // Button modes: -1 uses a user image from
                                    // OnLock_Service.context's filesDir, -2 and -3 pick two
                                    // built-in drawables, and any other value is taken as a
                                    // colorIndex for loadAlarm and drawn by drawAlarmIcon. Top
                                    // draws into widgetscreenshot, middle into widgetlayoutbg and
                                    // bottom into widgetlayoutbg1. A null OnLock_Service.context
                                    // throws here and ends in the outer catch.
                                    when (com.zalrivo.ProgressListenerTen.state.topButtonMode) {
                                        -1 -> {
                                            val file = File(OnLock_Service.context!!.filesDir.toString(), "okmouse2.png")
                                            if (file.exists()) {
                                                // En-boy oranını koruyarak 64 piksel yüksekliğe ölçekle
                                                val rawIcon = BitmapFactory.decodeFile(file.absolutePath)
                                                // Scaling keeps the aspect ratio at a height of 64.
                                                // A 128×256 image has ratio 0.5 and becomes 32×64; a
                                                // 300×100 image has ratio 3 and becomes 192×64. A
                                                // ratio below 1/64 truncates to width 0, which
                                                // createScaledBitmap rejects, and a file that fails
                                                // to decode gives null. Both throw, and the outer
                                                // catch ends the rebuild.
                                                val icRatio = rawIcon.width.toFloat() / rawIcon.height.toFloat()
                                                val iconBitmap = Bitmap.createScaledBitmap(
                                                    BitmapFactory.decodeFile(file.absolutePath),
                                                    (64.0f * icRatio).toInt(), 64, true
                                                )
                                                val imageUri = Uri.fromFile(file)
                                                val finalBitmap = ImageProcessor.prepare(context, iconBitmap, imageUri)
                                                remoteViews.setImageViewBitmap(R.id.widgetscreenshot, finalBitmap)
                                            } else {
                                                remoteViews.setInt(R.id.widgetscreenshot, "setBackgroundResource", getDrawableId(context, "screenshot"))
                                            }
                                        }
                                        -2 -> remoteViews.setInt(R.id.widgetscreenshot, "setBackgroundResource", getDrawableId(context, "screenshot"))
                                        -3 -> remoteViews.setInt(R.id.widgetscreenshot, "setBackgroundResource", getDrawableId(context, "screenshot1"))
                                        else -> {
                                            val customData = com.zalrivo.CCAlarmData()
                                            customData.colorIndex = com.zalrivo.ProgressListenerTen.state.topButtonMode
                                            com.zalrivo.ProgressListenerTen.loadAlarm(OnLock_Service.context!!, customData)
                                            remoteViews.setImageViewBitmap(R.id.widgetscreenshot, OnLock_Service.drawAlarmIcon(OnLock_Service.context!!, customData, 0))
                                        }
                                    }
                                    // Same scheme as the top button, with okmouse.png for -1 and
                                    // the powermenu and power drawables for -2 and -3.
                                    when (com.zalrivo.ProgressListenerTen.state.middleButtonMode) {
                                        -1 -> {
                                            val file = File(OnLock_Service.context!!.filesDir.toString(), "okmouse.png")
                                            if (file.exists()) {
                                                val rawIcon = BitmapFactory.decodeFile(file.absolutePath)
                                                val icRatio = rawIcon.width.toFloat() / rawIcon.height.toFloat()
                                                val iconBitmap = Bitmap.createScaledBitmap(
                                                    BitmapFactory.decodeFile(file.absolutePath),
                                                    (64.0f * icRatio).toInt(), 64, true
                                                )
                                                val imageUri = Uri.fromFile(file)
                                                val finalBitmap = ImageProcessor.prepare(context, iconBitmap, imageUri)
                                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg, finalBitmap)
                                            } else {
                                                remoteViews.setInt(R.id.widgetlayoutbg, "setBackgroundResource", getDrawableId(context, "powermenu"))
                                            }
                                        }
                                        -2 -> remoteViews.setInt(R.id.widgetlayoutbg, "setBackgroundResource", getDrawableId(context, "powermenu"))
                                        -3 -> remoteViews.setInt(R.id.widgetlayoutbg, "setBackgroundResource", getDrawableId(context, "power"))
                                        else -> {
                                            val customData = com.zalrivo.CCAlarmData()
                                            customData.colorIndex = com.zalrivo.ProgressListenerTen.state.middleButtonMode
                                            com.zalrivo.ProgressListenerTen.loadAlarm(OnLock_Service.context!!, customData)
                                            remoteViews.setImageViewBitmap(R.id.widgetlayoutbg, OnLock_Service.drawAlarmIcon(OnLock_Service.context!!, customData, 0))
                                        }
                                    }
                                    // Same scheme again for the bottom button. Its drawAlarmIcon
                                    // call passes 1 where the top and middle buttons pass 0.
                                    when (com.zalrivo.ProgressListenerTen.state.bottomButtonMode) {
                                        -1 -> {
                                            val file = File(OnLock_Service.context!!.filesDir.toString(), "okmouse1.png")
                                            if (file.exists()) {
                                                val rawIcon = BitmapFactory.decodeFile(file.absolutePath)
                                                val icRatio = rawIcon.width.toFloat() / rawIcon.height.toFloat()
                                                val iconBitmap = Bitmap.createScaledBitmap(
                                                    BitmapFactory.decodeFile(file.absolutePath),
                                                    (64.0f * icRatio).toInt(), 64, true
                                                )
                                                val imageUri = Uri.fromFile(file)
                                                val finalBitmap = ImageProcessor.prepare(context, iconBitmap, imageUri)
                                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg1, finalBitmap)
                                            } else {
                                                remoteViews.setInt(R.id.widgetlayoutbg1, "setBackgroundResource", getDrawableId(context, "power"))
                                            }
                                        }
                                        -2 -> remoteViews.setInt(R.id.widgetlayoutbg1, "setBackgroundResource", getDrawableId(context, "power"))
                                        -3 -> remoteViews.setInt(R.id.widgetlayoutbg1, "setBackgroundResource", getDrawableId(context, "lockbt"))
                                        else -> {
                                            val customData = com.zalrivo.CCAlarmData()
                                            customData.colorIndex = com.zalrivo.ProgressListenerTen.state.bottomButtonMode
                                            com.zalrivo.ProgressListenerTen.loadAlarm(OnLock_Service.context!!, customData)
                                            remoteViews.setImageViewBitmap(R.id.widgetlayoutbg1, OnLock_Service.drawAlarmIcon(OnLock_Service.context!!, customData, 1))
                                        }
                                    }
                                    // touchDisabled selects the "checkx" drawable when true and
                                    // "checko" when false.
                                    remoteViews.setInt(R.id.widgetlayoutbg3, "setBackgroundResource", if (OnLock_Service.touchDisabled) {
                                        // getDrawableId returns 0 for a name with no drawable, and
                                        // setBackgroundResource(0) leaves the view with no
                                        // background.
                                        getDrawableId(context, "checkx")
                                    } else {
                                        getDrawableId(context, "checko")
                                    })
                                } else {
                                    // Özel renkler: ikonlar PorterDuff SRC_IN filtresiyle boyanır
                                    val paint1 = Paint()
                                    // Custom colors take this path: each built-in icon is redrawn
                                    // onto a fresh bitmap instead of being set as a resource,
                                    // because the tint has to be baked into pixels the RemoteViews
                                    // can carry.
                                    val paint2 = Paint()
                                    val paint3 = Paint()
                                    // color1 at half its alpha, using integer division: an alpha
                                    // of 255 becomes 127, and 1 becomes 0.
                                    val alphaColor = Color.argb(colors[88] / 2, colors[89], colors[90], colors[91])
                                    // SRC_IN keeps the alpha of each source pixel and replaces its
                                    // color with the filter color. A mask bitmap drawn with paint1
                                    // therefore comes out as the same shape in color1, and with
                                    // paint3 in color2.
                                    paint1.colorFilter = PorterDuffColorFilter(color1, PorterDuff.Mode.SRC_IN)
                                    paint2.colorFilter = PorterDuffColorFilter(alphaColor, PorterDuff.Mode.SRC_IN)
                                    paint3.colorFilter = PorterDuffColorFilter(color2, PorterDuff.Mode.SRC_IN)
                                    // colorBmp is the plate drawn behind the middle and bottom
                                    // icons; colorRect is the plate behind the top icon.
                                    val colorBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.statusbtcolor)
                                    val colorRect = BitmapFactory.decodeResource(context.getResources(), R.drawable.statusbtcolorrect)
                                    when (com.zalrivo.ProgressListenerTen.state.topButtonMode) {
                                        -1 -> {
                                            val file = File(OnLock_Service.context!!.filesDir.toString(), "okmouse2.png")
                                            if (file.exists()) {
                                                val rawIcon = BitmapFactory.decodeFile(file.absolutePath)
                                                val icRatio = rawIcon.width.toFloat() / rawIcon.height.toFloat()
                                                val iconBitmap = Bitmap.createScaledBitmap(
                                                    BitmapFactory.decodeFile(file.absolutePath),
                                                    (64.0f * icRatio).toInt(), 64, true
                                                )
                                                val imageUri = Uri.fromFile(file)
                                                val finalBitmap = ImageProcessor.prepare(context, iconBitmap, imageUri)
                                                remoteViews.setImageViewBitmap(R.id.widgetscreenshot, finalBitmap)
                                            } else {
                                                remoteViews.setInt(R.id.widgetscreenshot, "setBackgroundResource", getDrawableId(context, "screenshot"))
                                            }
                                        }
                                        -2 -> {
                                            // The bitmap is sized to the icon. The plate is drawn
                                            // first in color2, then the icon on top in color1;
                                            // drawing in the other order would cover the icon with
                                            // the plate. The plate is drawn unscaled at 0,0, so
                                            // any part larger than the icon is cut off.
                                            val screenshotBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.screenshot_)
                                            val screenshotColor = Bitmap.createBitmap(screenshotBitmap.width, screenshotBitmap.height, Bitmap.Config.ARGB_8888)
                                            val screenshotCanvas = Canvas(screenshotColor)
                                            screenshotCanvas.drawBitmap(colorRect, 0.0f, 0.0f, paint3)
                                            screenshotCanvas.drawBitmap(screenshotBitmap, 0.0f, 0.0f, paint1)
                                            remoteViews.setImageViewBitmap(R.id.widgetscreenshot, screenshotColor)
                                        }
                                        -3 -> {
                                            val screenshot1Bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.screenshot1_)
                                            val screenshot1Color = Bitmap.createBitmap(screenshot1Bitmap.width, screenshot1Bitmap.height, Bitmap.Config.ARGB_8888)
                                            val screenshot1Canvas = Canvas(screenshot1Color)
                                            screenshot1Canvas.drawBitmap(colorRect, 0.0f, 0.0f, paint3)
                                            screenshot1Canvas.drawBitmap(screenshot1Bitmap, 0.0f, 0.0f, paint1)
                                            remoteViews.setImageViewBitmap(R.id.widgetscreenshot, screenshot1Color)
                                        }
                                        else -> {
                                            val customData = com.zalrivo.CCAlarmData()
                                            customData.colorIndex = com.zalrivo.ProgressListenerTen.state.topButtonMode
                                            com.zalrivo.ProgressListenerTen.loadAlarm(OnLock_Service.context!!, customData)
                                            remoteViews.setImageViewBitmap(R.id.widgetscreenshot, OnLock_Service.drawAlarmIcon(OnLock_Service.context!!, customData, 0))
                                        }
                                    }
                                    when (com.zalrivo.ProgressListenerTen.state.middleButtonMode) {
                                        -1 -> {
                                            val file = File(OnLock_Service.context!!.filesDir.toString(), "okmouse.png")
                                            if (file.exists()) {
                                                val rawIcon = BitmapFactory.decodeFile(file.absolutePath)
                                                val icRatio = rawIcon.width.toFloat() / rawIcon.height.toFloat()
                                                val iconBitmap = Bitmap.createScaledBitmap(
                                                    BitmapFactory.decodeFile(file.absolutePath),
                                                    (64.0f * icRatio).toInt(), 64, true
                                                )
                                                val imageUri = Uri.fromFile(file)
                                                val finalBitmap = ImageProcessor.prepare(context, iconBitmap, imageUri)
                                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg, finalBitmap)
                                            } else {
                                                remoteViews.setInt(R.id.widgetlayoutbg, "setBackgroundResource", getDrawableId(context, "powermenu"))
                                            }
                                        }
                                        -2 -> {
                                            val powerMenuBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.powermenu_)
                                            val powerMenuColor = Bitmap.createBitmap(powerMenuBitmap.width, powerMenuBitmap.height, Bitmap.Config.ARGB_8888)
                                            val powerMenuCanvas = Canvas(powerMenuColor)
                                            powerMenuCanvas.drawBitmap(colorBmp, 0.0f, 0.0f, paint3)
                                            powerMenuCanvas.drawBitmap(powerMenuBitmap, 0.0f, 0.0f, paint1)
                                            remoteViews.setImageViewBitmap(R.id.widgetlayoutbg, powerMenuColor)
                                        }
                                        -3 -> {
                                            val powerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.power_)
                                            val powerColor = Bitmap.createBitmap(powerBitmap.width, powerBitmap.height, Bitmap.Config.ARGB_8888)
                                            val powerCanvas = Canvas(powerColor)
                                            powerCanvas.drawBitmap(colorBmp, 0.0f, 0.0f, paint3)
                                            powerCanvas.drawBitmap(powerBitmap, 0.0f, 0.0f, paint1)
                                            remoteViews.setImageViewBitmap(R.id.widgetlayoutbg, powerColor)
                                        }
                                        else -> {
                                            val customData = com.zalrivo.CCAlarmData()
                                            customData.colorIndex = com.zalrivo.ProgressListenerTen.state.middleButtonMode
                                            com.zalrivo.ProgressListenerTen.loadAlarm(OnLock_Service.context!!, customData)
                                            remoteViews.setImageViewBitmap(R.id.widgetlayoutbg, OnLock_Service.drawAlarmIcon(OnLock_Service.context!!, customData, 0))
                                        }
                                    }
                                    when (com.zalrivo.ProgressListenerTen.state.bottomButtonMode) {
                                        -1 -> {
                                            val file = File(OnLock_Service.context!!.filesDir.toString(), "okmouse1.png")
                                            if (file.exists()) {
                                                val rawIcon = BitmapFactory.decodeFile(file.absolutePath)
                                                val icRatio = rawIcon.width.toFloat() / rawIcon.height.toFloat()
                                                val iconBitmap = Bitmap.createScaledBitmap(
                                                    BitmapFactory.decodeFile(file.absolutePath),
                                                    (64.0f * icRatio).toInt(), 64, true
                                                )
                                                val imageUri = Uri.fromFile(file)
                                                val finalBitmap = ImageProcessor.prepare(context, iconBitmap, imageUri)
                                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg1, finalBitmap)
                                            } else {
                                                remoteViews.setInt(R.id.widgetlayoutbg1, "setBackgroundResource", getDrawableId(context, "power"))
                                            }
                                        }
                                        -2 -> {
                                            val powerBitmap2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.power_)
                                            val powerColor2 = Bitmap.createBitmap(powerBitmap2.width, powerBitmap2.height, Bitmap.Config.ARGB_8888)
                                            val powerCanvas2 = Canvas(powerColor2)
                                            powerCanvas2.drawBitmap(colorBmp, 0.0f, 0.0f, paint3)
                                            powerCanvas2.drawBitmap(powerBitmap2, 0.0f, 0.0f, paint1)
                                            remoteViews.setImageViewBitmap(R.id.widgetlayoutbg1, powerColor2)
                                        }
                                        -3 -> {
                                            val lockBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.lockbt_)
                                            val lockColor = Bitmap.createBitmap(lockBitmap.width, lockBitmap.height, Bitmap.Config.ARGB_8888)
                                            val lockCanvas = Canvas(lockColor)
                                            lockCanvas.drawBitmap(colorBmp, 0.0f, 0.0f, paint3)
                                            lockCanvas.drawBitmap(lockBitmap, 0.0f, 0.0f, paint1)
                                            remoteViews.setImageViewBitmap(R.id.widgetlayoutbg1, lockColor)
                                        }
                                        else -> {
                                            val customData = com.zalrivo.CCAlarmData()
                                            customData.colorIndex = com.zalrivo.ProgressListenerTen.state.bottomButtonMode
                                            com.zalrivo.ProgressListenerTen.loadAlarm(OnLock_Service.context!!, customData)
                                            remoteViews.setImageViewBitmap(R.id.widgetlayoutbg1, OnLock_Service.drawAlarmIcon(OnLock_Service.context!!, customData, 1))
                                        }
                                    }
                                    // The layer order is the reverse of the buttons': the check
                                    // base is drawn first in color1, then its _1 overlay in color2
                                    // on top.
                                    val lockedCheck = if (OnLock_Service.touchDisabled) {
                                        val checkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkxstatus)
                                        val checkColor = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkxstatus_1)
                                        val checkBitmapFinal = Bitmap.createBitmap(checkBitmap.width, checkBitmap.height, Bitmap.Config.ARGB_8888)
                                        val checkCanvas = Canvas(checkBitmapFinal)
                                        checkCanvas.drawBitmap(checkBitmap, 0.0f, 0.0f, paint1)
                                        checkCanvas.drawBitmap(checkColor, 0.0f, 0.0f, paint3)
                                        checkBitmapFinal
                                    } else {
                                        val checkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkostatus)
                                        val checkColor = BitmapFactory.decodeResource(context.getResources(), R.drawable.checkostatus_1)
                                        val checkBitmapFinal = Bitmap.createBitmap(checkBitmap.width, checkBitmap.height, Bitmap.Config.ARGB_8888)
                                        val checkCanvas = Canvas(checkBitmapFinal)
                                        checkCanvas.drawBitmap(checkBitmap, 0.0f, 0.0f, paint1)
                                        checkCanvas.drawBitmap(checkColor, 0.0f, 0.0f, paint3)
                                        checkBitmapFinal
                                    }
                                    remoteViews.setImageViewBitmap(R.id.widgetlayoutbg3, lockedCheck)
                                }
                            } else {
                                // Home widget with an empty bgPath. updateRemoteViews later adds
                                // further widgetlayoutbg actions to this same RemoteViews, and
                                // those run after this one.
                                remoteViews.setInt(R.id.widgetlayoutbg, "setBackgroundResource", getDrawableId(context, "mipmap/ic_launcher"))
                            }
                        } else if (i == -2) {
                            // The status view with a non-empty bgPath always gets the untinted
                            // default drawables, whatever the button modes are.
                            remoteViews.setInt(R.id.widgetscreenshot, "setBackgroundResource", getDrawableId(context, "screenshot"))
                            remoteViews.setInt(R.id.widgetlayoutbg, "setBackgroundResource", getDrawableId(context, "powermenu"))
                            remoteViews.setInt(R.id.widgetlayoutbg1, "setBackgroundResource", getDrawableId(context, "power"))
                            remoteViews.setInt(R.id.widgetlayoutbg3, "setBackgroundResource", if (OnLock_Service.touchDisabled) {
                                getDrawableId(context, "checkx")
                            } else {
                                getDrawableId(context, "checko")
                            })
                        } else {
                            // Stretched to exactly 64×64 whatever the image's aspect ratio, unlike
                            // the -1 button icons, which keep their ratio.
                            val sharedBgFile = File(context.filesDir.toString(), "okbg1.png")
                            if (sharedBgFile.exists()) {
                                val bitmap = Bitmap.createScaledBitmap(
                                    BitmapFactory.decodeFile(sharedBgFile.absolutePath), 64, 64, true
                                )
                                val imageUri = Uri.fromFile(sharedBgFile)
                                remoteViews.setImageViewBitmap(R.id.widgetlayoutbg, ImageProcessor.prepare(context, bitmap, imageUri))
                            }
                        }
                        // The widget background comes from colors[0..3], read as alpha, red, green
                        // and blue.
                        remoteViews.setInt(R.id.widgetlayout, "setBackgroundColor", Color.argb(com.zalrivo.ProgressListenerTen.state.colors[0], com.zalrivo.ProgressListenerTen.state.colors[1], com.zalrivo.ProgressListenerTen.state.colors[2], com.zalrivo.ProgressListenerTen.state.colors[3]))
                        // Example: R, G, B of 200, 200, 100 sum to 500, which is over 480, giving
                        // imgbtn_states. Grey 100, 100, 100 at alpha 255 sums to 300 and gives
                        // imgbtn_states1. Any color with alpha 0 gives imgbtn_states.
                        if ((com.zalrivo.ProgressListenerTen.state.colors[1] + com.zalrivo.ProgressListenerTen.state.colors[2] + com.zalrivo.ProgressListenerTen.state.colors[3]) > 480.0 || com.zalrivo.ProgressListenerTen.state.colors[0] == 0) {
                            remoteViews.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states)
                        } else {
                            remoteViews.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states1)
                        }
                        // Status bar widget için özel olarak setStatusViews çağır
                        if (i < -1) {
                            // The status view is only published and gets no click intents. Home
                            // widgets get two: the whole layout (bButton false, toggles the lock)
                            // and mybutton (bButton true, opens the activity).
                            setStatusViews(remoteViews)
                        } else {
                            remoteViews.setOnClickPendingIntent(R.id.widgetlayout, createClickIntent(context, R.id.widgetlayout, i, allIdsArray, false))
                            remoteViews.setOnClickPendingIntent(R.id.mybutton, createClickIntent(context, R.id.mybutton, i, allIdsArray, true))
                        }
                        val holder = RemoteViewsHolder()
                        holder.setRemoteViews(remoteViews)
                        holder.setWidgetId(i)
                        this.remoteViewsList!!.add(holder)
                    }
                } catch (e2: Exception) {
                    // A failure leaves remoteViewsList partly filled and widgetIds already
                    // updated. Returning before the push loop means none of the partial views are
                    // sent, and clickAllowed being true makes the next call rebuild from scratch.
                    setClickAllowed(true)
                    this.updating = false
                    return
                }
            }
            // Runs on freshly built views after a rebuild, or on the cached ones when the rebuild
            // was skipped.
            for (holder in remoteViewsList!!) {
                updateRemoteViews(context, appWidgetManager, holder)
            }
            // Cleared only after every holder was pushed, so a following call with the same ids
            // re-sends the cache instead of rebuilding.
            setClickAllowed(false)
            this.updating = false
        }

        /**
         * Builds a new hellowidget_layout1 for one widget. With an empty bgPath it shows
         * clockchecko or clockcheckx according to lockEnabled; otherwise it shows the okbg1.png
         * image, and nothing when that file is absent. onReceive calls it for each widget right
         * after a toggle.
         */
        private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, appWidgetIds: IntArray) {
            try {
                val views = RemoteViews("com.zalrivo", R.layout.hellowidget_layout1)
                views.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                views.setInt(R.id.widgetlayoutbg, "setBackgroundResource", android.R.color.transparent)
                views.setImageViewBitmap(R.id.widgetlayoutbg, null)
                // The reset above runs first, so the drawable set here is not combined with an
                // older color or bitmap.
                if (com.zalrivo.ProgressListenerTen.state.bgPath == "") {
                    views.setInt(R.id.widgetlayoutbg, "setBackgroundResource", getDrawableId(context, if (com.zalrivo.ProgressListenerTen.state.lockEnabled) "clockchecko" else "clockcheckx"))
                } else {
                    val file = File(context.filesDir.toString(), "okbg1.png")
                    if (file.exists()) {
                        val bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file.absolutePath), 64, 64, true)
                        val imageUri = Uri.fromFile(file)
                        val finalBitmap = ImageProcessor.prepare(context, bitmap, imageUri)
                        views.setImageViewBitmap(R.id.widgetlayoutbg, finalBitmap)
                    }
                }
                views.setInt(R.id.widgetlayout, "setBackgroundColor", Color.argb(com.zalrivo.ProgressListenerTen.state.colors[0], com.zalrivo.ProgressListenerTen.state.colors[1], com.zalrivo.ProgressListenerTen.state.colors[2], com.zalrivo.ProgressListenerTen.state.colors[3]))
                // The same rule as updateAllWidgets: the light button set when R+G+B exceeds 480 or
                // the background is fully transparent.
                if ((com.zalrivo.ProgressListenerTen.state.colors[1] + com.zalrivo.ProgressListenerTen.state.colors[2] + com.zalrivo.ProgressListenerTen.state.colors[3]) > 480.0 || com.zalrivo.ProgressListenerTen.state.colors[0] == 0) {
                    views.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states)
                } else {
                    views.setInt(R.id.mybutton, "setBackgroundResource", R.drawable.imgbtn_states1)
                }
                views.setOnClickPendingIntent(R.id.widgetlayout, createClickIntent(context, R.id.widgetlayout, appWidgetId, appWidgetIds, false))
                views.setOnClickPendingIntent(R.id.mybutton, createClickIntent(context, R.id.mybutton, appWidgetId, appWidgetIds, true))
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } catch (e: Exception) {
                // A failed widget only marks a rebuild as needed; onReceive's loop then goes on to
                // the next id.
                setClickAllowed(true)
            }
        }

        /**
         * The status-bar holder is sent exactly as built. Home-widget holders get their
         * widgetlayoutbg reset and set again from the current lockEnabled and bgPath, so even a
         * cached view shows the current toggle state when it is pushed.
         */
        private fun updateRemoteViews(context: Context, appWidgetManager: AppWidgetManager, holder: RemoteViewsHolder) {
            try {
                val remoteViews: RemoteViews?
                val widgetId: Int
                if (holder.getWidgetId() == -2) {
                    // Status bar widget zaten doğru layout ile yaratıldı - sadece güncelle
                    widgetId = holder.getWidgetId()
                    remoteViews = holder.getRemoteViews()
                } else {
                    remoteViews = holder.getRemoteViews()!!
                    remoteViews.setInt(R.id.widgetlayoutbg, "setBackgroundColor", Color.argb(0, 0, 0, 0))
                    remoteViews.setInt(R.id.widgetlayoutbg, "setBackgroundResource", android.R.color.transparent)
                    remoteViews.setImageViewBitmap(R.id.widgetlayoutbg, null)
                    if (com.zalrivo.ProgressListenerTen.state.bgPath == "") {
                        remoteViews.setInt(R.id.widgetlayoutbg, "setBackgroundResource", getDrawableId(context, if (com.zalrivo.ProgressListenerTen.state.lockEnabled) "clockchecko" else "clockcheckx"))
                    } else {
                        val file = File(context.filesDir.toString(), "okbg1.png")
                        if (file.exists()) {
                            val bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file.absolutePath), 64, 64, true)
                            val bitmap = ImageProcessor.prepare(context, bmp, Uri.fromFile(file))
                            remoteViews.setImageViewBitmap(R.id.widgetlayoutbg, bitmap)
                        }
                    }
                    widgetId = holder.getWidgetId()
                }
                appWidgetManager.updateAppWidget(widgetId, remoteViews)
            } catch (e: Exception) {
                // Any failure, including a null view in a home-widget holder, marks a rebuild as
                // needed for the next updateAllWidgets.
                setClickAllowed(true)
            }
        }

        /**
         * force true sends the intent whatever the dial state; force false sends it only while no
         * dial is visible. ContextCompat.startForegroundService uses startForegroundService on API
         * 26 and above and startService below, and any exception from starting the service is
         * swallowed.
         */
        fun startLockService(context: Context, force: Boolean) {
            if (force || !OnLock_Service.isDialVisible()) {
                try {
                    val intent = Intent(context, OnLock_Service::class.java)
                    intent.putExtra("isend", false)
                    androidx.core.content.ContextCompat.startForegroundService(context, intent)
                } catch (e: Exception) { }
            }
        }

        /**
         * Stopping sends isend true to the same service instead of calling stopService, and only
         * while a dial is visible.
         */
        fun stopLockService(context: Context) {
            if (OnLock_Service.isDialVisible()) {
                try {
                    val intent = Intent(context, OnLock_Service::class.java)
                    intent.putExtra("isend", true)
                    androidx.core.content.ContextCompat.startForegroundService(context, intent)
                } catch (e: Exception) { }
            }
        }

        /**
         * This function and those that follow each start OnLock_Service with one flag extra set to
         * true, and it is up to the service to act on it. Errors from starting the service are
         * swallowed.
         */
        fun startBackService(context: Context) {
            try {
                val intent2 = Intent(context, OnLock_Service::class.java)
                intent2.putExtra("isend", false)
                intent2.putExtra("bBack", true)
                androidx.core.content.ContextCompat.startForegroundService(context, intent2)
            } catch (e: Exception) { }
        }

        fun dismissDialog(context: Context) {
            // Android 12 ve üzeri: servis üzerinden; daha eski sürümler: CLOSE_SYSTEM_DIALOGS yayını
            try {
                // 31 is Android 12.
                if (Build.VERSION.SDK_INT >= 31) {
                    val intent2 = Intent(context, OnLock_Service::class.java)
                    intent2.putExtra("bDismiss", true)
                    androidx.core.content.ContextCompat.startForegroundService(context, intent2)
                } else {
                    context.sendBroadcast(Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"))
                }
            } catch (e: Exception) { }
        }

        fun showPowerMenu(context: Context) {
            try {
                val intent2 = Intent(context, OnLock_Service::class.java)
                intent2.putExtra("isend", false)
                intent2.putExtra("bPowermenu", true)
                androidx.core.content.ContextCompat.startForegroundService(context, intent2)
            } catch (e: Exception) { }
        }

        fun takeScreenshot(context: Context) {
            try {
                val intent2 = Intent(context, OnLock_Service::class.java)
                intent2.putExtra("isend", false)
                intent2.putExtra("bScreenshot", true)
                androidx.core.content.ContextCompat.startForegroundService(context, intent2)
            } catch (e: Exception) { }
        }

        fun startLockscreen(context: Context) {
            try {
                val intent2 = Intent(context, OnLock_Service::class.java)
                intent2.putExtra("isend", false)
                intent2.putExtra("bLockscreen", true)
                androidx.core.content.ContextCompat.startForegroundService(context, intent2)
            } catch (e: Exception) { }
        }

        fun requestPermission(context: Context, bPermission: Boolean) {
            try {
                val intent2 = Intent(context, OnLock_Service::class.java)
                intent2.putExtra("bPermission", true)
                androidx.core.content.ContextCompat.startForegroundService(context, intent2)
            } catch (e: Exception) { }
        }

        fun requestPermission1(context: Context, bPermission1: Boolean) {
            try {
                val intent2 = Intent(context, OnLock_Service::class.java)
                intent2.putExtra("bPermission1", true)
                androidx.core.content.ContextCompat.startForegroundService(context, intent2)
            } catch (e: Exception) { }
        }

        fun requestPermission2(context: Context, bPermission2: Boolean) {
            try {
                val intent2 = Intent(context, OnLock_Service::class.java)
                intent2.putExtra("bPermission2", true)
                androidx.core.content.ContextCompat.startForegroundService(context, intent2)
            } catch (e: Exception) { }
        }

        fun requestPermission2OnlyHome(context: Context, bPermission2OnlyHome: Boolean) {
            try {
                val intent2 = Intent(context, OnLock_Service::class.java)
                intent2.putExtra("bPermission2OnlyHome", true)
                androidx.core.content.ContextCompat.startForegroundService(context, intent2)
            } catch (e: Exception) { }
        }

        fun requestPermission2OnlyHomeClock(context: Context, bPermission2OnlyHomeClock: Boolean) {
            try {
                val intent2 = Intent(context, OnLock_Service::class.java)
                intent2.putExtra("bPermission2OnlyHomeClock", true)
                androidx.core.content.ContextCompat.startForegroundService(context, intent2)
            } catch (e: Exception) { }
        }

        fun requestPermission3(context: Context, bPermission3: Boolean) {
            try {
                val intent2 = Intent(context, OnLock_Service::class.java)
                intent2.putExtra("bPermission3", true)
                androidx.core.content.ContextCompat.startForegroundService(context, intent2)
            } catch (e: Exception) { }
        }

        /**
         * Returns true only for an id not yet recorded, so duplicates are ignored and widgetIds
         * holds each id once. widgetIds must already exist; updateAllWidgets creates it before
         * calling this.
         */
        private fun addWidgetId(id: Int): Boolean {
            if (containsWidgetId(id)) {
                return false
            }
            this.widgetIds!!.add(id)
            return true
        }

        /**
         * Removes only the first match and returns true. On a list of Int, remove with an Int
         * argument removes that element by value, not the entry at that index.
         */
        private fun removeWidgetId(id: Int): Boolean {
            for (i in 0 until this.widgetIds!!.size) {
                val currentId = this.widgetIds!![i]
                if (currentId != null && currentId == id) {
                    this.widgetIds!!.remove(this.widgetIds!![i]!!)
                    return true
                }
            }
            return false
        }

        /**
         * Collects the missing ids first and removes them afterwards, so the list is not changed
         * while it is being walked by index. Example: widgetIds [3, 7, -2] with newIds [7, -2]
         * gives missing [3], which is removed, and the result is true.
         */
        private fun removeMissingIds(newIds: IntArray): Boolean {
            val missingList = ArrayList<Int?>()
            for (i in 0 until this.widgetIds!!.size) {
                var found = false
                var j = 0
                loop@ while (j < newIds.size) {
                    val newId = newIds[j]
                    val currentId = this.widgetIds!![i]
                    if (currentId != null && currentId == newId) {
                        found = true
                        break@loop
                    }
                    j++
                }
                if (!found) {
                    missingList.add(this.widgetIds!![i])
                }
            }
            var modified = false
            for (i in 0 until missingList.size) {
                val id = missingList[i]
                if (id != null && removeWidgetId(id)) {
                    modified = true
                }
            }
            return modified
        }

        /**
         * A linear scan; widgetIds must not be null.
         */
        private fun containsWidgetId(id: Int): Boolean {
            for (i in 0 until this.widgetIds!!.size) {
                val currentId = this.widgetIds!![i]
                if (currentId != null && currentId == id) {
                    return true
                }
            }
            return false
        }

        // Tek tırnak içinde olmayan bir 's' ya da 'S' var mı
        private fun containsUnquotedS(value: String): Boolean {
            // Characters between a pair of single quotes are skipped. Examples: "h's'm" gives
            // false, because the s sits inside quotes. "''s" gives true, because the empty pair
            // resets the count to 0 before the s. "'s" with no closing quote gives false.
            var quoteCount = 0
            for (i in 0 until value.length) {
                if (value[i] == '\'') {
                    quoteCount++
                }
                if (quoteCount != 1) {
                    if (quoteCount == 2) {
                        quoteCount = 0
                    } else if (value[i] == 's' || value[i] == 'S') {
                        return true
                    }
                }
            }
            return false
        }

        private fun createClickIntent(context: Context, viewId: Int, widgetId: Int, appWidgetIds: IntArray?, isButton: Boolean): PendingIntent {
            // The widget id goes into the action so each widget gets its own PendingIntent, since
            // extras take no part in matching. The request code viewId keeps the layout and button
            // intents of one widget apart. Example: widget 42 uses "okopenthedoor42" with request
            // codes R.id.widgetlayout and R.id.mybutton.
            val intent = Intent(context, ClockWidgetProvider::class.java)
            intent.action = "okopenthedoor$widgetId"
            intent.putExtra("viewId", viewId)
            intent.putExtra("appWidgetIds", appWidgetIds)
            intent.putExtra("bButton", isButton)
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // each rebuild refreshes appWidgetIds and bButton.
            return PendingIntent.getBroadcast(context, viewId, intent, getPendingIntentFlags())
        }

        fun getPendingIntentFlags(): Int {
            // FLAG_IMMUTABLE exists from API 23, and from Android 12 every PendingIntent must
            // state whether it is mutable, so below API 23 only FLAG_UPDATE_CURRENT is passed.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        }

        fun getImmutableFlag(): Int {
            // Used together with FLAG_NO_CREATE in cancelAlarm; below API 23 it adds no flag.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        }

        private fun clearBitmaps() {
            // bitmapList must not be null; updateAllWidgets creates it before calling this.
            for (i in 0 until this.bitmapList!!.size) {
                this.bitmapList!![i].bitmap = null
            }
            this.bitmapList!!.clear()
        }

        private fun toIntArray(list: List<Int>): IntArray {
            // Copies in the same order, so -2 stays the last entry of allIdsArray.
            val array = IntArray(list.size)
            for (i in 0 until list.size) {
                array[i] = list[i]
            }
            return array
        }

        private fun getDrawableId(context: Context, name: String): Int {
            // getIdentifier returns 0 when no drawable has that name in the com.zalrivo package;
            // callers pass the result straight to setBackgroundResource.
            return context.getResources().getIdentifier(name, "drawable", "com.zalrivo")
        }
    }
}
