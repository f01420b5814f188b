package com.belvetec.ang.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belvetec.ang.contracts.ServiceControl
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.helper.MessageHelper
import libcore.CoreEngine
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.SoftReference

/** [value] — байты с прошлого запроса. */
data class TrafficStat(val tag: String, val direction: String, val value: Long)

/** Ядро в VPN-службе; экрану: 11/12 — работает или нет, 31 — запущено, 32 — ошибка, 41 — остановлено. */
object CoreServiceManager {
    var serviceControl: SoftReference<ServiceControl>? = null

    /** Сообщения экрана: 1 — состояние, 4 — стоп, 5 — перезапуск на выбранном сервере. */
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra("key", 0)) {
                1 -> MessageHelper.sendMsg2UI(context, if (isRunning()) 11 else 12, "")
                4 -> stopCore()
                5 -> startCore(MmkvManager.getSelectServer())
            }
        }
    }

    fun isRunning() = CoreEngine.isRunning

    fun queryAllOutboundTrafficStats(): List<TrafficStat> =
        listOf("proxy", "direct", "block").flatMap { tag ->
            listOf("uplink", "downlink").map { TrafficStat(tag, it, CoreEngine.queryStats(tag, it)) }
        }

    fun startCore(guid: String?) {
        val control = serviceControl?.get() ?: return
        val service = control.getService()
        CoreEngine.stop()
        val profile = guid?.let { MmkvManager.decodeServerConfig(it) }
            ?: return halt(control, 32, "Сервер не найден. Обновите серверы.")
        try {
            CoreEngine.start(config(service, profile), control.startService())
        } catch (e: Exception) {
            return halt(control, 32, e.message ?: "Не удалось подключиться.")
        }
        NotificationManager.showNotification(profile)
        NotificationManager.startSpeedNotification()
        MessageHelper.sendMsg2UI(service, 31, "")
    }

    fun stopCore() {
        halt(serviceControl?.get() ?: return, 41, "")
    }

    private fun halt(control: ServiceControl, what: Int, reason: String) {
        CoreEngine.stop()
        NotificationManager.stopSpeedNotification()
        NotificationManager.cancelNotification()
        MessageHelper.sendMsg2UI(control.getService(), what, reason)
        control.stopService()
    }

    // Конфиг движка: сервер — outbound "proxy", гео-файлы — в папке файлов приложения.
    private fun config(context: Context, p: ProfileItem): String = JSONObject()
        .put("assetDir", context.filesDir.absolutePath)
        .put("outbounds", JSONArray()
            .put(JSONObject().put("tag", "proxy").put("protocol", p.protocol).put("server", p.server)
                .put("port", p.serverPort).put("user", p.userInfo).put("settings", JSONObject(p.params)))
            .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
            .put(JSONObject().put("tag", "block").put("protocol", "blackhole")))
        .toString()
}
