package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Subscription download: share links, one a line, plain or Base64, stored as its servers. */
object AngConfigManager {
    data class Result(val successCount: Int, val skipped: Int)

    private val http = OkHttpClient()

    /** Blocking; on a failed download the stored servers stay and the result is 0. */
    fun updateConfigViaSub(sub: SubscriptionCache): Result {
        val item = sub.subscription
        val request = Request.Builder().url(item.url).apply {
            item.customUserAgent?.let { header("User-Agent", it) }
            if (item.subCustomHeaders.isNotBlank()) JSONObject(item.subCustomHeaders).let { h ->
                h.keys().forEach { header(it, h.getString(it)) }
            }
        }.build()
        val body = try {
            http.newCall(request).execute().use { if (it.isSuccessful) it.body.string() else null }
        } catch (e: IOException) {
            null
        } ?: return Result(0, 0)
        val text = runCatching {
            String(Base64.getDecoder().decode(body.filterNot { it.isWhitespace() }.replace('-', '+').replace('_', '/')))
        }.getOrNull() ?: body
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val items = lines.mapNotNull { parse(sub.guid, it) }
        MmkvManager.replaceServers(sub.guid, items)
        return Result(items.size, lines.size - items.size)
    }

    /** `scheme://userinfo@host:port?query#name`, or null when the line isn't such a link. */
    private fun parse(subId: String, line: String): ProfileItem? = runCatching {
        val uri = URI(line.substringBefore('#'))
        if (uri.scheme == null || uri.host == null || uri.port < 0 || uri.userInfo == null) return null
        val params = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        ProfileItem(decode(line.substringAfter('#', "")), subId, uri.scheme, uri.host, uri.port, uri.userInfo, params)
    }.getOrNull()

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
}
