// Stand-in for the Batton server with its Telegram bot and email sender: a sign-in service that can't be had here.
package com.belvetec.ang.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

/** On 127.0.0.1: the app API `/app/v1`, subscriptions `/sub`, the update `/files`, the bot's part `/bot`. */
class BattonServer(port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url = "http://127.0.0.1:${http.address.port}"

    /** Request headers of the last `/sub` request, keys lowercase. */
    @Volatile var lastSubHeaders: Map<String, String> = emptyMap()
        private set

    private class Fail(val status: Int, val key: String, msg: String) : Exception(msg)
    private class Login(val secret: String, val at: Long, var status: String = "pending", var token: String? = null)
    private class Account(val id: Long, val name: String, val telegram: Boolean, val email: String) {
        var expireAt: Long? = null; var plan = ""; var limit = 0; var trialUsed = false
        val sub = hex(12); val uuid = UUID.randomUUID().toString()
    }

    private val logins = HashMap<String, Login>()
    private val mailbox = HashMap<String, String>()
    private val accounts = ArrayList<Account>()
    private val tokens = HashMap<String, Account>()
    private var apk: ByteArray? = null
    private var upd = JSONObject()

    fun start() = http.run { createContext("/") { handle(it) }; start() }

    fun stop() = http.stop(0)

    /** The bot approves login [code] for the Telegram user [name]. */
    @Synchronized fun approve(code: String, name: String) {
        val l = pending(code)
        l.status = "ok"
        l.token = issue(accounts.find { it.telegram && it.name == name } ?: account(name, true, ""))
    }

    /** The bot denies login [code]. */
    @Synchronized fun deny(code: String) {
        pending(code).status = "denied"
    }

    /** The last code mailed to [email], or null. */
    @Synchronized fun mail(email: String): String? = mailbox[email.trim().lowercase()]

    /** Offers [file] as the app update. */
    @Synchronized fun offerUpdate(file: ByteArray, versionCode: Int, versionName: String, notes: String) {
        apk = file
        val sha = MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) }
        upd = ok().put("available", true).put("version_code", versionCode).put("version_name", versionName)
            .put("notes", notes).put("url", "/files/update.apk").put("sha256", sha).put("size", file.size)
    }

    private fun handle(ex: HttpExchange) {
        val out: Any = try {
            synchronized(this) { route(ex) }
        } catch (e: Fail) {
            e
        } catch (e: Exception) {
            Fail(400, "bad_request", "Неверный запрос.")
        }
        val bytes = (out as? ByteArray) ?: (if (out is Fail) ok(false).put("error", out.key).put("message", out.message) else out)
            .toString().toByteArray()
        ex.responseHeaders.set("Content-Type", when (out) {
            is Fail, is JSONObject -> "application/json; charset=utf-8"
            is ByteArray -> "application/vnd.android.package-archive"
            else -> "text/plain; charset=utf-8"
        })
        ex.sendResponseHeaders((out as? Fail)?.status ?: 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Any {
        val path = ex.requestURI.path
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val body = JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" })
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        fun user() = tokens[token] ?: throw Fail(401, "unauthorized", "Войдите заново.")
        return when (path) {
            "/app/v1/login/start" -> {
                val code = hex(6)
                val l = Login(hex(16), System.currentTimeMillis())
                logins[code] = l
                println("[batton-stub] login $code (${body.optString("device")}): $url/bot/approve?code=$code&name=NAME or $url/bot/deny?code=$code")
                ok().put("code", code).put("secret", l.secret).put("bot_url", "$BOT?start=$code")
                    .put("tg_url", "tg://resolve?domain=$BOT_NAME&start=$code")
                    .put("tunnel_sub", "$url/sub/login/$code").put("sub_ua", UA)
            }
            "/app/v1/login/poll" -> {
                val l = logins[q["code"]] ?: throw NOT_FOUND
                if (l.secret != q["secret"]) throw Fail(403, "forbidden", "Неверный код входа.")
                if (l.status == "pending" && expired(l)) l.status = "expired"
                ok().put("status", l.status).put("token", l.token ?: "")
            }
            "/app/v1/email/start" -> {
                val email = body.optString("email").trim().lowercase()
                if (!email.matches(Regex(".+@.+\\..+"))) throw Fail(400, "bad_email", "Проверьте адрес почты.")
                val code = (rnd.nextInt(900000) + 100000).toString()
                mailbox[email] = code
                println("[batton-stub] mail to $email: code $code")
                ok()
            }
            "/app/v1/email/verify" -> {
                val email = body.optString("email").trim().lowercase()
                if (mailbox[email] != body.optString("code"))
                    throw Fail(400, "bad_code", "Неверный код. Проверьте письмо.")
                mailbox.remove(email)
                ok().put("token", issue(accounts.find { it.email == email } ?: account(email.substringBefore("@"), false, email)))
            }
            "/app/v1/me" -> me(user())
            "/app/v1/trial" -> {
                val a = user()
                if (a.trialUsed) throw Fail(409, "trial_used", "Пробный период уже использован.")
                a.trialUsed = true; a.plan = "trial"; a.limit = 1
                a.expireAt = System.currentTimeMillis() / 1000 + 3 * 86400
                me(a)
            }
            "/app/v1/logout" -> ok().also { user(); tokens.remove(token) }
            "/app/v1/site_link" -> user().let {
                ok().put("url", "https://batton.example/cabinet?tab=${URLEncoder.encode(body.optString("tab"), "UTF-8")}&key=${hex(16)}")
            }
            "/app/v1/update" -> if (apk == null) ok().put("available", false) else upd
            "/files/update.apk" -> apk ?: throw NOT_FOUND
            "/bot/approve" -> ok().also { approve(q["code"].orEmpty(), q["name"] ?: "Гость") }
            "/bot/deny" -> ok().also { deny(q["code"].orEmpty()) }
            "/bot/mail" -> mail(q["email"].orEmpty()) ?: throw NOT_FOUND
            else -> {
                if (!path.startsWith("/sub/")) throw NOT_FOUND
                lastSubHeaders = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
                if (path.startsWith("/sub/login/")) {
                    val code = path.removePrefix("/sub/login/").also { pending(it) }
                    b64(link("vless", UUID.nameUUIDFromBytes(code.toByteArray()).toString(), "login.batton.example", "Вход в Telegram"))
                } else {
                    val a = accounts.find { "/sub/${it.sub}" == path } ?: throw NOT_FOUND
                    if (state(a) != "active") throw Fail(403, "inactive", "Подписка не активна.")
                    b64(SERVERS.joinToString("\n") { (proto, host, name) -> link(proto, a.uuid, host, name) })
                }
            }
        }
    }

    private fun pending(code: String): Login {
        val l = logins[code] ?: throw NOT_FOUND
        if (l.status != "pending" || expired(l)) throw Fail(409, "not_pending", "Вход уже завершён.")
        return l
    }

    private fun expired(l: Login) = System.currentTimeMillis() - l.at > 600_000

    private fun account(name: String, telegram: Boolean, email: String) =
        Account(accounts.size + 1L, name, telegram, email).also { accounts += it }

    private fun issue(a: Account) = hex(16).also { tokens[it] = a }

    private fun state(a: Account) = a.expireAt.let {
        if (it == null) "inactive" else if (it > System.currentTimeMillis() / 1000) "active" else "expired"
    }

    private fun me(a: Account) = ok()
        .put("user", JSONObject().put("id", a.id).put("name", a.name).put("telegram", a.telegram).put("email", a.email))
        .put("subscription", JSONObject().put("state", state(a)).put("expire_at", a.expireAt ?: JSONObject.NULL)
            .put("plan", a.plan).put("devices_limit", a.limit))
        .put("sub_url", "$url/sub/${a.sub}").put("sub_ua", UA).put("trial_available", !a.trialUsed)
        .put("links", JSONObject().put("bot", BOT).put("support", "https://t.me/batton_stub_support")
            .put("news", "https://t.me/batton_stub_news"))
        .put("price_line", "от 199 ₽ в месяц")

    private fun link(proto: String, id: String, host: String, name: String) =
        "$proto://$id@$host:443?security=tls&sni=$host&type=tcp#" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")

    private companion object {
        const val BOT_NAME = "batton_stub_bot"
        const val BOT = "https://t.me/$BOT_NAME"
        const val UA = "BattonStub/1.0"
        val NOT_FOUND get() = Fail(404, "not_found", "Не найдено.")
        val SERVERS = listOf(
            Triple("vless", "de.batton.example", "🇩🇪 GERMANY Frankfurt"),
            Triple("vless", "nl.batton.example", "🇳🇱 Netherlands"),
            Triple("trojan", "fi.batton.example", "🇫🇮 Finland"),
        )
        val rnd = SecureRandom()
        fun hex(bytes: Int) = ByteArray(bytes).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        fun b64(s: String): String = Base64.getEncoder().encodeToString(s.toByteArray())
        fun ok(v: Boolean = true) = JSONObject().put("ok", v)
    }
}
