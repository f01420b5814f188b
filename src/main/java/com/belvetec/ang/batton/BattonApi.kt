package com.belvetec.ang.batton

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HTTP client for the Batton subscription API: suspending OkHttp requests to `/app/v1/...`.
 */
object BattonApi {
    /** Batton server origin; the system property `batton.base` points it elsewhere. */
    val BASE: String = System.getProperty("batton.base") ?: "https://api.example"

    /**
     * callTimeout caps the whole call at 40 s, even when connect and read each stay under their
     * own limits.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .build()

    private val json = "application/json".toMediaType()

    /** A server or network error with an error key and a human-readable message. */
    class ApiError(val status: Int, val key: String, message: String) : Exception(message)

    /** Snapshot returned by `me`/`trial`. */
    data class Me(
        val id: Long,
        val name: String,
        val state: String,
        val expireAt: Long?,
        val plan: String,
        val devicesLimit: Int,
        val subUrl: String,
        val subUa: String,
        val trialAvailable: Boolean,
        val botUrl: String,
        val supportUrl: String,
        val newsUrl: String,
        val telegram: Boolean = true,
        val email: String = "",
        val priceLine: String = ""
    ) {
        val active: Boolean get() = state == "active"
    }

    /** Result of `/app/v1/login/start`. */
    data class LoginStart(
        val code: String,
        val secret: String,
        val botUrl: String,
        val tgUrl: String,
        val tunnelSub: String,
        val subUa: String
    )

    /**
     * The blocking execute() runs on Dispatchers.IO, so callers may use this from the main thread.
     */
    private suspend fun call(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null,
        query: Map<String, String> = emptyMap()
    ): JSONObject = withContext(Dispatchers.IO) {
        var url = "$BASE$path".toHttpUrl().newBuilder()
        query.forEach { (k, v) -> url = url.addQueryParameter(k, v) }
        val request = Request.Builder().url(url.build()).apply {
            token?.let { header("Authorization", "Bearer $it") }
            // Any method other than "POST" is sent as GET. A POST without a body sends "{}".
            if (method == "POST") post((body ?: JSONObject()).toString().toRequestBody(json)) else get()
        }.build()
        try {
            http.newCall(request).execute().use { resp ->
                val text = resp.body.string()
                val data = runCatching { JSONObject(text) }.getOrNull()
                // Three conditions each count as failure: a non-2xx status, a body that isn't
                // JSON, or a missing or false "ok". A 200 reply with "ok": false still throws.
                if (!resp.isSuccessful || data == null || !data.optBoolean("ok", false)) {
                    // Without a server "error" key, the status code becomes the key, e.g. a 502
                    // gives "http_502".
                    val key = data?.optString("error").orEmpty().ifEmpty { "http_${resp.code}" }
                    val msg = data?.optString("message").orEmpty()
                        .ifEmpty { "Сервер ответил ошибкой (${resp.code})" }
                    throw ApiError(resp.code, key, msg)
                }
                data
            }
        } catch (e: IOException) {
            throw ApiError(0, "network", "Нет связи с сервером. Проверьте интернет и попробуйте ещё раз.")
        }
    }

    /**
     * A missing "user", "subscription" or "links" object throws JSONException. call() does not map
     * this to ApiError, so it reaches callers of me() and trial().
     */
    private fun parseMe(o: JSONObject): Me {
        val u = o.getJSONObject("user")
        val s = o.getJSONObject("subscription")
        val l = o.getJSONObject("links")
        return Me(
            id = u.getLong("id"),
            name = u.optString("name"),
            state = s.getString("state"),
            expireAt = if (s.isNull("expire_at")) null else s.getLong("expire_at"),
            plan = s.optString("plan"),
            devicesLimit = s.optInt("devices_limit"),
            subUrl = o.optString("sub_url"),
            subUa = o.optString("sub_ua").ifEmpty { "Happ/3.3.6" },
            trialAvailable = o.optBoolean("trial_available"),
            botUrl = l.optString("bot"),
            supportUrl = l.optString("support"),
            newsUrl = l.optString("news"),
            telegram = u.optBoolean("telegram", true),
            email = u.optString("email"),
            priceLine = o.optString("price_line")
        )
    }

    suspend fun loginStart(device: String): LoginStart {
        val r = call("POST", "/app/v1/login/start", body = JSONObject().put("device", device))
        return LoginStart(
            code = r.getString("code"),
            secret = r.getString("secret"),
            botUrl = r.getString("bot_url"),
            tgUrl = r.optString("tg_url"),
            tunnelSub = r.optString("tunnel_sub"),
            subUa = r.optString("sub_ua")
        )
    }

    /** Returns Pair(status, token?); the token is null when the server sends an empty one. */
    suspend fun loginPoll(code: String, secret: String): Pair<String, String?> {
        val r = call("GET", "/app/v1/login/poll", query = mapOf("code" to code, "secret" to secret))
        val status = r.getString("status")
        // A missing or empty token maps to null, so callers test for null rather than "".
        val token = r.optString("token").ifEmpty { null }
        return status to token
    }

    /** Starts the email login for [email]. */
    suspend fun emailStart(email: String) {
        call("POST", "/app/v1/email/start", body = JSONObject().put("email", email))
    }

    /** Verifies the email code for this device; returns the app Bearer token. */
    suspend fun emailVerify(email: String, code: String, device: String): String {
        val r = call(
            "POST", "/app/v1/email/verify",
            body = JSONObject().put("email", email).put("code", code).put("device", device)
        )
        return r.getString("token")
    }

    /** Requests a site link for the given [tab] (`pay` by default) and returns its URL. */
    suspend fun siteLink(token: String, tab: String = "pay"): String {
        val r = call("POST", "/app/v1/site_link", token = token, body = JSONObject().put("tab", tab))
        return r.getString("url")
    }

    suspend fun me(token: String): Me = parseMe(call("GET", "/app/v1/me", token = token))

    suspend fun trial(token: String): Me = parseMe(call("POST", "/app/v1/trial", token = token))

    /** Best-effort token invalidation on logout. */
    suspend fun logout(token: String) {
        // Every failure is ignored, so a local logout never depends on the server.
        runCatching { call("POST", "/app/v1/logout", token = token) }
    }

    /** A newer app build published on the server. */
    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val notes: String,
        val url: String,
        /** Integrity checksum in lowercase hex; empty when the server doesn't provide one. */
        val sha256: String = "",
        /** APK size in bytes (0 = unknown). */
        val size: Long = 0L
    )

    /**
     * Checks `GET /app/v1/update` for a newer build. Returns null when the server reports no
     * update or on any failure.
     */
    suspend fun update(): UpdateInfo? {
        // Any failure, including a network or server error, is treated as "no update".
        val r = runCatching { call("GET", "/app/v1/update") }.getOrNull() ?: return null
        if (!r.optBoolean("available")) return null
        val raw = r.optString("url")
        // Site-relative paths are resolved against BASE; absolute URLs pass through untouched.
        val abs = if (raw.startsWith("/")) "$BASE$raw" else raw
        return UpdateInfo(
            versionCode = r.optInt("version_code"),
            versionName = r.optString("version_name"),
            notes = r.optString("notes"),
            url = abs,
            sha256 = r.optString("sha256").lowercase(),
            size = r.optLong("size")
        )
    }
}
