package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.tencent.mmkv.MMKV
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Settings, subscriptions and servers kept in MMKV; items as JSON. */
object MmkvManager {
    private fun settings() = MMKV.mmkvWithID("SETTING")
    private fun subs() = MMKV.mmkvWithID("SUB")
    private fun servers() = MMKV.mmkvWithID("SERVER")
    private fun lists() = MMKV.mmkvWithID("SERVER_LIST")

    fun decodeSettingsString(key: String): String? = settings().decodeString(key)
    fun decodeSettingsLong(key: String, default: Long): Long = settings().decodeLong(key, default)
    fun decodeSettingsBool(key: String, default: Boolean = false): Boolean = settings().decodeBool(key, default)
    fun encodeSettings(key: String, value: String) { settings().encode(key, value) }
    fun encodeSettings(key: String, value: Long) { settings().encode(key, value) }
    fun encodeSettings(key: String, value: Boolean) { settings().encode(key, value) }

    fun getSelectServer(): String? = decodeSettingsString("SELECTED_SERVER")
    fun setSelectServer(guid: String) = encodeSettings("SELECTED_SERVER", guid)

    fun decodeSubscriptions(): List<SubscriptionCache> = subs().allKeys().orEmpty().mapNotNull { guid ->
        val o = JSONObject(subs().decodeString(guid) ?: return@mapNotNull null)
        SubscriptionCache(guid, SubscriptionItem(
            o.optString("remarks"), o.optString("url"), o.optBoolean("addSubProxy"),
            o.opt("customUserAgent") as? String, o.optString("subCustomHeaders"),
        ))
    }

    fun encodeSubscription(guid: String, item: SubscriptionItem) {
        subs().encode(guid, JSONObject().put("remarks", item.remarks).put("url", item.url)
            .put("addSubProxy", item.addSubProxy).put("customUserAgent", item.customUserAgent)
            .put("subCustomHeaders", item.subCustomHeaders).toString())
    }

    fun removeSubscription(guid: String) {
        subs().removeValueForKey(guid)
        replaceServers(guid, emptyList())
    }

    fun decodeServerList(subscriptionId: String): List<String> {
        val a = JSONArray(lists().decodeString(subscriptionId) ?: return emptyList())
        return List(a.length()) { a.getString(it) }
    }

    fun decodeServerConfig(guid: String): ProfileItem? {
        val o = JSONObject(servers().decodeString(guid) ?: return null)
        val p = o.getJSONObject("params")
        return ProfileItem(
            o.getString("remarks"), o.getString("subscriptionId"), o.getString("protocol"),
            o.getString("server"), o.getInt("serverPort"), o.getString("userInfo"),
            p.keys().asSequence().associateWith { p.getString(it) },
        )
    }

    /**
     * Stores [profiles] in order in place of the subscription's servers. A guid comes from the server's
     * content, so a server that comes again keeps its guid (and the selection stays on it).
     */
    fun replaceServers(subscriptionId: String, profiles: List<ProfileItem>) {
        decodeServerList(subscriptionId).forEach { servers().removeValueForKey(it) }
        val guids = profiles.map { p ->
            val json = JSONObject().put("remarks", p.remarks).put("subscriptionId", p.subscriptionId)
                .put("protocol", p.protocol).put("server", p.server).put("serverPort", p.serverPort)
                .put("userInfo", p.userInfo).put("params", JSONObject(p.params)).toString()
            val guid = UUID.nameUUIDFromBytes(json.toByteArray()).toString().replace("-", "")
            servers().encode(guid, json)
            guid
        }
        if (guids.isEmpty()) lists().removeValueForKey(subscriptionId)
        else lists().encode(subscriptionId, JSONArray(guids).toString())
    }
}
