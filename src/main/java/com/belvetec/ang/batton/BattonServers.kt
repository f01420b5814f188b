/*
 * Keeps two app-managed subscriptions in MMKV: the main one under SUB_ID and a temporary login one
 * under LOGIN_SUB_ID. sync and syncLogin run on the IO dispatcher. Each stores a SubscriptionItem
 * with device headers, then refreshes it through AngConfigManager. rows reads back what the main
 * subscription stored, and ensureSelected picks the active server from those rows.
 */
package com.belvetec.ang.batton

import android.content.Context
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Серверы — отдельная подписка `battonvpn`.
 */
object BattonServers {
    const val SUB_ID = "battonvpn"
    const val LOGIN_SUB_ID = "battonvpn-login"

    data class Row(val guid: String, val name: String)

    /**
     * Загрузить подписку на IO; возвращает число серверов.
     */
    suspend fun sync(context: Context, me: BattonApi.Me): Int = withContext(Dispatchers.IO) {
        /**
         * An inactive account or blank URL returns 0 before any stored subscription is touched.
         */
        if (!me.active || me.subUrl.isBlank()) return@withContext 0
        /**
         * Headers are passed as one JSON string, and null Build fields become empty strings.
         */
        val headers = org.json.JSONObject()
            .put("x-hwid", BattonStore.hwid(context))
            .put("x-device-os", "Android")
            .put("x-ver-os", android.os.Build.VERSION.RELEASE ?: "")
            .put("x-device-model", android.os.Build.MODEL ?: "")
            .toString()
        val item = SubscriptionItem(
            remarks = "BatonVPN", url = me.subUrl,
            addSubProxy = true, customUserAgent = me.subUa, subCustomHeaders = headers,
        )
        // Удаляем все прочие подписки.
        MmkvManager.decodeSubscriptions()
            .filter { it.guid != SUB_ID && it.guid != LOGIN_SUB_ID }
            .forEach { MmkvManager.removeSubscription(it.guid) }
        MmkvManager.encodeSubscription(SUB_ID, item)
        val result = com.belvetec.ang.handler.AngConfigManager
            .updateConfigViaSub(com.belvetec.ang.dto.entities.SubscriptionCache(SUB_ID, item))
        /**
         * lastSync advances only when at least one server was imported, so a failed update leaves
         * it unchanged.
         */
        if (result.successCount > 0) BattonStore.lastSync = System.currentTimeMillis()
        /**
         * The count is read from storage after the update, not taken from result.
         */
        rows().size
    }

    /**
     * Временная подписка для входа; возвращает guid первого сервера или null.
     * Убирается через clearLogin().
     */
    suspend fun syncLogin(context: Context, url: String, ua: String): String? = withContext(Dispatchers.IO) {
        if (url.isBlank()) return@withContext null
        // Unlike sync, this request omits the x-ver-os header.
        val headers = org.json.JSONObject()
            .put("x-hwid", BattonStore.hwid(context))
            .put("x-device-os", "Android")
            .put("x-device-model", android.os.Build.MODEL ?: "")
            .toString()
        val item = SubscriptionItem(
            remarks = "BatonVPN вход", url = url,
            addSubProxy = true, customUserAgent = ua.ifBlank { null }, subCustomHeaders = headers,
        )
        MmkvManager.encodeSubscription(LOGIN_SUB_ID, item)
        // Any exception from the update yields null, but the login subscription stays stored until
        // clearLogin runs.
        val result = runCatching {
            com.belvetec.ang.handler.AngConfigManager
                .updateConfigViaSub(com.belvetec.ang.dto.entities.SubscriptionCache(LOGIN_SUB_ID, item))
        }.getOrNull()
        if (result != null && result.successCount > 0)
            // Null if the stored list is empty.
            MmkvManager.decodeServerList(LOGIN_SUB_ID).firstOrNull()
        else null
    }

    fun clearLogin() {
        MmkvManager.removeSubscription(LOGIN_SUB_ID)
    }

    /**
     * Guids without a stored config are skipped.
     */
    fun rows(): List<Row> = MmkvManager.decodeServerList(SUB_ID).mapNotNull { guid ->
        val cfg = MmkvManager.decodeServerConfig(guid) ?: return@mapNotNull null
        Row(guid, cfg.remarks.ifBlank { "Сервер" })
    }

    fun clear() {
        MmkvManager.removeSubscription(SUB_ID)
        // Also resets syncedFor, which is not touched by clearLogin.
        BattonStore.syncedFor = ""
    }

    /** Оставляет выбранный сервер, если он есть в списке, иначе выбирает первый. */
    fun ensureSelected(rows: List<Row>): String? {
        val current = MmkvManager.getSelectServer()
        // With rows [a, b]: if b is selected, b is kept; if x is selected, a is chosen and saved;
        // with no rows, null is returned and the selection is not changed.
        val pick = rows.firstOrNull { it.guid == current }?.guid ?: rows.firstOrNull()?.guid
        if (pick != null && pick != current) MmkvManager.setSelectServer(pick)
        return pick
    }
}
