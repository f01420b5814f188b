/*
 * Keeps the VPN service's foreground notification alive and periodically refreshes it with
 * connection time and traffic speed. showNotification builds the shared builder and the stop/open
 * intents, which are held in object fields. startSpeedNotification starts an IO loop whose ticks
 * read outbound stats and redraw the notification, while cancelNotification and
 * stopSpeedNotification end that loop. Each redraw first tries a custom card layout and falls back
 * to plain text when the card throws. All state lives in this singleton and is reset by
 * cancelNotification, so showNotification has to run again before updates appear.
 */
package com.belvetec.ang.handler

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.belvetec.ang.R
import com.belvetec.ang.batton.BattonActivity
import com.belvetec.ang.batton.BattonNotice
import com.belvetec.ang.batton.BattonStore
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.extension.toSpeedString
import com.belvetec.ang.helper.NotificationHelper
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object NotificationManager {
    private const val NOTIFICATION_ID = 1
    private const val NOTIFICATION_PENDING_INTENT_CONTENT = 0
    private const val NOTIFICATION_PENDING_INTENT_STOP_V2RAY = 1
    private const val NOTIFICATION_PENDING_INTENT_RESTART_V2RAY = 2
    private const val NOTIFICATION_ICON_THRESHOLD = 3000

    /**
     * Null means no notification is active; updateNotification ignores ticks while it is null, and
     * ensureForeground rebuilds from scratch.
     */
    private var mBuilder: NotificationCompat.Builder? = null
    private var mNotificationManager: android.app.NotificationManager? = null
    private var speedNotificationJob: Job? = null
    private var lastQueryTime = 0L
    private const val QUERY_INTERVAL_MS = 3000L

    /**
     * Wall-clock start of the connection, shown as elapsed time on the card; zero means not yet
     * set.
     */
    private var connectedAt = 0L
    private var serverName = ""
    private var speedLine = ""
    private var stopIntent: PendingIntent? = null
    private var openIntent: PendingIntent? = null

    fun startSpeedNotification() {
        // The loop only starts when the speed setting is on and the core is running. The null
        // check keeps a second call from launching a duplicate loop while one is active.
        if (!MmkvManager.decodeSettingsBool("pref_speed_enabled")) return
        if (speedNotificationJob != null) return

        if (CoreServiceManager.isRunning()) {
            // The zero-speed flag returned by each tick is fed into the next tick.
            var lastZeroSpeed = false
            speedNotificationJob = CoroutineScope(Dispatchers.IO).launch {
                while (isActive) {
                    lastZeroSpeed = updateSpeedNotificationOnce(lastZeroSpeed)
                    delay(QUERY_INTERVAL_MS)
                }
            }
        }
    }

    /**
     * Показать / обновить уведомление: своя карточка со временем подключения и скоростью.
     * currentConfig может быть null — тогда используется сохранённое имя сервера.
     */
    fun showNotification(currentConfig: ProfileItem?) {
        val service = getService() ?: return

        // Resetting the query clock here makes the next speed tick inside three seconds skip
        // itself instead of dividing by a tiny interval.
        lastQueryTime = System.currentTimeMillis()

        val startMainIntent =
            Intent(service, BattonActivity::class.java)
        // Each PendingIntent uses its own request code. The stop and restart broadcasts share an
        // action and package and differ only in extras, so with the same code FLAG_UPDATE_CURRENT
        // would treat them as one intent and overwrite the extras.
        val contentPendingIntent = PendingIntent.getActivity(
            service,
            NOTIFICATION_PENDING_INTENT_CONTENT, startMainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopV2RayIntent = Intent("app.battonvpn.vpn.action.service")
        stopV2RayIntent.`package` = "app.battonvpn.vpn"
        // Stop and restart send the same broadcast and differ only in this extra, 4 here and 5
        // below.
        stopV2RayIntent.putExtra("key", 4)
        val stopV2RayPendingIntent = PendingIntent.getBroadcast(
            service,
            NOTIFICATION_PENDING_INTENT_STOP_V2RAY, stopV2RayIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val restartV2RayIntent = Intent("app.battonvpn.vpn.action.service")
        restartV2RayIntent.`package` = "app.battonvpn.vpn"
        restartV2RayIntent.putExtra("key", 5)
        val restartV2RayPendingIntent = PendingIntent.getBroadcast(
            service,
            NOTIFICATION_PENDING_INTENT_RESTART_V2RAY, restartV2RayIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel()
            } else {
                // If earlier version channel ID is not used
                ""
            }

        // A non-null config starts a new connection clock. A null config, as passed by
        // ensureForeground, keeps the existing time unless none was recorded yet.
        if (currentConfig != null || connectedAt == 0L) connectedAt = System.currentTimeMillis()
        // A config with null remarks keeps the previously stored name.
        if (currentConfig != null) serverName = currentConfig.remarks ?: serverName
        // Clears the old speed so a fresh notification shows the card's placeholder line until the
        // next tick.
        speedLine = ""
        stopIntent = stopV2RayPendingIntent
        openIntent = contentPendingIntent

        mBuilder = NotificationCompat.Builder(service, channelId)
            .setSmallIcon(R.drawable.ic_stat_batton)
            .setContentTitle("Защита включена")
            .setContentText(serverName.ifEmpty { service.getString(R.string.app_name) })
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setColor(Color.BLACK)
            .setContentIntent(contentPendingIntent)
        val styled = applyCard(service)
        // The buttons are added only to the plain notification, because the card has its own stop
        // button wired in buildCardViews.
        if (!styled) {
            mBuilder?.addAction(
                R.drawable.ic_delete_24dp,
                "Отключить",
                stopV2RayPendingIntent
            )
            mBuilder?.addAction(
                R.drawable.ic_restore_24dp,
                service.getString(R.string.title_service_restart),
                restartV2RayPendingIntent
            )
        }

        // Promotes the service to foreground with the same id that later notify calls use, so
        // updates replace this notification.
        service.startForeground(NOTIFICATION_ID, mBuilder?.build())
    }

    /**
     * Собирает свою карточку уведомления: время подключения, сервер со сроком и скорость.
     * Возвращает false, если карточку собрать не удалось — тогда остаётся обычное уведомление.
     */
    private fun applyCard(ctx: Context): Boolean = try {
        // The elapsed time is computed at each call, so the card's clock advances only when it is
        // redrawn, that is, every speed tick.
        val elapsed = BattonNotice.elapsed(System.currentTimeMillis() - connectedAt)
        val info = BattonNotice.Info(
            "Защищено · $elapsed",
            listOf(BattonNotice.cleanName(serverName), BattonNotice.daysLeft(BattonStore.expireAt))
                .filter { it.isNotBlank() }.joinToString(" · ").ifEmpty { "BatonVPN" },
            speedLine.ifEmpty { "Трафик идёт через VPN" }
        )

        // Компактный вид.
        val compact = buildCardViews(ctx, info, R.layout.batton_notification)
        // Расширенный вид — дополнительно строка со скоростью.
        val expanded = buildCardViews(ctx, info, R.layout.batton_notification_big).apply {
            setTextViewText(R.id.batton_speed, info.line3)
        }

        // The card's title and second line are also set as the builder's plain title and text, so
        // collapsed or text-only surfaces show the same content.
        mBuilder?.run {
            setCustomContentView(compact)
            setCustomBigContentView(expanded)
            setStyle(NotificationCompat.DecoratedCustomViewStyle())
            setContentTitle(info.title)
            setContentText(info.line2)
        }
        true
    } catch (e: Throwable) {
        LogUtil.w("app.battonvpn.vpn", "BatonVPN card failed: ${e.message}")
        false
    }

    /**
     * Builds one RemoteViews for the given layout, filling the title and subtitle and attaching
     * the stored click intents. The intents are skipped while still null, before showNotification
     * has run.
     */
    private fun buildCardViews(
        ctx: Context,
        info: BattonNotice.Info,
        layout: Int
    ): android.widget.RemoteViews =
        android.widget.RemoteViews(ctx.packageName, layout).apply {
            setTextViewText(R.id.batton_title, info.title)
            setTextViewText(R.id.batton_sub, info.line2)
            // Кнопка останавливает VPN, тап по карточке открывает приложение.
            stopIntent?.let { setOnClickPendingIntent(R.id.batton_stop, it) }
            openIntent?.let { setOnClickPendingIntent(R.id.batton_card, it) }
        }

    fun ensureForeground() {
        val service = getService() ?: return
        val builder = mBuilder
        // Without a builder, for example after cancelNotification, the full notification is
        // rebuilt through showNotification with no config.
        if (builder == null) {
            showNotification(null)
            return
        }
        service.startForeground(NOTIFICATION_ID, builder.build())
    }

    @Synchronized
    fun cancelNotification() {
        val service = getService() ?: return

        // STOP_FOREGROUND_REMOVE also removes the notification from the shade, rather than leaving
        // it detached.
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)

        mBuilder = null
        // Clearing the clock makes the next showNotification start counting from zero even when it
        // gets no config.
        connectedAt = 0L
        speedNotificationJob?.cancel()
        speedNotificationJob = null
        // The cached manager is dropped so the next lookup goes through whichever service is
        // current then.
        mNotificationManager = null
    }

    fun stopSpeedNotification() {
        if (speedNotificationJob != null) {
            speedNotificationJob?.cancel()
            speedNotificationJob = null
            // Redraws the notification once after the loop stops, with empty plain text and the
            // card's placeholder line in place of the last speed.
            speedLine = ""
            updateNotification("", 0, 0)
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        // The id is returned even without a service, so the builder still gets a channel id.
        val service = getService() ?: return "CORE_M_CH_ID_V2"

        NotificationHelper.ensureNotificationChannel(
            service,
            "CORE_M_CH_ID_V2",
            R.string.notification_channel_service,
            android.app.NotificationManager.IMPORTANCE_LOW
        ) {
            lightColor = Color.DKGRAY
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        return "CORE_M_CH_ID_V2"
    }

    /**
     * Update the notification displayed in the service.
     *
     * @param contentText The new text or details for the notification.
     */
    @Synchronized
    private fun updateNotification(contentText: String, proxyTraffic: Long, directTraffic: Long) {
        // Updates are ignored after cancelNotification has cleared the builder, so a late speed
        // tick cannot bring the notification back. Both hold the lock, so the builder cannot be
        // cleared between this check and notify.
        if (mBuilder != null) {
            // Если своя карточка не собралась — обычный текстовый блок.
            if (getService()?.let { applyCard(it) } != true) {
                // contentText is used only on this fallback path; the card draws speed from
                // speedLine instead.
                mBuilder?.setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
                mBuilder?.setContentText(contentText)
            }
            getNotificationManager()?.notify(NOTIFICATION_ID, mBuilder?.build())
        }
    }

    /**
     * Get the notification manager instance.
     *
     * @return The notification manager instance.
     */
    private fun getNotificationManager(): android.app.NotificationManager? {
        // The manager is fetched lazily from the current service and cached until
        // cancelNotification clears it.
        if (mNotificationManager == null) {
            val service = getService() ?: return null
            mNotificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        }
        return mNotificationManager
    }

    // Pads the tag with tabs so the speed columns line up.
    private fun StringBuilder.appendSpeedString(
        tag: String?,
        uplinkSpeed: Double,
        downlinkSpeed: Double
    ) {
        val name = tag ?: "no tag"
        val tagMaxLength = 6
        // Tabs are appended for every step of two from 0 to count. "proxy" (5 chars) gives count 1
        // and one tab, "direct" gives count 0 and still one tab, and an empty name gives count 6
        // and four tabs.
        val count = tagMaxLength - name.take(tagMaxLength).length

        this.append(name.take(tagMaxLength))
        for (i in 0..count step 2) {
            this.append("\t")
        }
        // Speeds are truncated to whole units before formatting.
        this.append(
            "•  ${uplinkSpeed.toLong().toSpeedString()}↑  ${downlinkSpeed.toLong()
                .toSpeedString()}↓\n"
        )
    }

    private fun updateSpeedNotificationOnce(lastZeroSpeed: Boolean): Boolean {
        val queryTime = System.currentTimeMillis()
        // Measured against the previous tick or the last showNotification, whichever set
        // lastQueryTime more recently.
        val sinceLastQueryInMs = queryTime - lastQueryTime
        // A tick closer than QUERY_INTERVAL_MS to the last query, for example right after
        // showNotification reset lastQueryTime, is skipped. The counters are drained and the clock
        // restarts from now, so the next tick divides a full interval's bytes by that interval.
        if (sinceLastQueryInMs < QUERY_INTERVAL_MS) {
            LogUtil.w(
                "app.battonvpn.vpn",
                "Query interval too short: ${sinceLastQueryInMs}ms, skipping",
            )

            CoreServiceManager.queryAllOutboundTrafficStats()
            lastQueryTime = queryTime
            return lastZeroSpeed
        }

        // Each stat value is divided by this interval, so it is treated as bytes collected since
        // the previous query. For example, 3,000,000 downlink bytes over 3000 ms gives 1,000,000
        // bytes per second.
        val sinceLastQueryInSeconds = sinceLastQueryInMs / 1000.0

        // Query all outbound stats (proxy + direct) from V2Ray core
        val outboundStats = CoreServiceManager.queryAllOutboundTrafficStats()

        var proxyUplink = 0L
        var proxyDownlink = 0L
        var directUplink = 0L
        var directDownlink = 0L

        outboundStats.forEach {
            when {
                // Outbounds are grouped by tag. "direct" goes to direct totals, "block" is
                // dropped, and every other tag counts as proxy traffic. Directions other than
                // uplink and downlink are ignored.
                it.tag == "direct" -> {
                    when (it.direction) {
                        "uplink" -> directUplink += it.value
                        "downlink" -> directDownlink += it.value
                    }
                }

                it.tag == "block" -> {
                    // Ignore block outbound traffic stats
                }

                else -> {
                    when (it.direction) {
                        "uplink" -> proxyUplink += it.value
                        "downlink" -> proxyDownlink += it.value
                    }
                }
            }
        }

        val proxyTotal = proxyUplink + proxyDownlink
        val directTotal = directUplink + directDownlink
        // Zero only when no proxy or direct bytes arrived in this interval; blocked traffic does
        // not count.
        val isZeroSpeed = proxyTotal + directTotal == 0L

        val proxyDownlinkSpeed = proxyDownlink / sinceLastQueryInSeconds
        val proxyUplinkSpeed = proxyUplink / sinceLastQueryInSeconds
        // Only proxy traffic is shown on the card; direct speeds appear only in the plain-text
        // fallback.
        speedLine = "↓ ${BattonNotice.speed(proxyDownlinkSpeed)}   ↑ ${BattonNotice.speed(proxyUplinkSpeed)}"

        val text = StringBuilder()
        text.appendSpeedString("proxy", proxyUplinkSpeed, proxyDownlinkSpeed)
        text.appendSpeedString(
            "direct",
            directUplink / sinceLastQueryInSeconds,
            directDownlink / sinceLastQueryInSeconds
        )
        updateNotification(text.toString(), proxyTotal, directTotal)

        // The clock advances only after a full update, so the next interval is measured from this
        // query.
        lastQueryTime = queryTime
        return isZeroSpeed
    }

    private fun getService(): Service? {
        // Returns null when no service control is registered or its referenced object is gone.
        // Every caller then returns without doing anything.
        return CoreServiceManager.serviceControl?.get()?.getService()
    }
}
