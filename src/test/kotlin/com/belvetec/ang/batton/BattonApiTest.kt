/*
 * Exercises BattonApi's HTTP calls against a local BattonServer that listens on one port for the
 * whole class. The companion picks that port and points batton.base at it before any test runs.
 * Each test instance then builds and starts its own server on that port, and down() stops it, so
 * accounts and tokens never carry from one test to the next. Two helpers carry most tests: err
 * expects a call to fail with BattonApi.ApiError, and login runs the Telegram sign-in up to a
 * token. errorPaths swaps in a bare HttpServer on the same port to send malformed replies.
 */
package com.belvetec.ang.batton

import com.belvetec.ang.stub.BattonServer
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** BattonApi against the stand-in; plain JUnit, so this class loader's BattonApi reads [port] as its base. */
class BattonApiTest {
    companion object {
        /**
         * Opening a ServerSocket on port 0 lets the OS choose a free port. The socket closes at
         * once, so every test's BattonServer can bind that port and the base URL stays valid.
         */
        val port = ServerSocket(0).use { it.localPort }
        /**
         * The companion initializes with the class, before any instance exists, so the property is
         * in place before a test first calls BattonApi.
         */
        init { System.setProperty("batton.base", "http://127.0.0.1:$port") }
    }

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty server. This is
     * a var because errorPaths replaces it.
     */
    private var server = BattonServer(port).apply { start() }

    /**
     * Stops whichever server is current. Without this, the next test's BattonServer(port) could
     * not bind the port.
     */
    @After fun down() = server.stop()

    /**
     * A normal return throws AssertionError, which is not an ApiError, so it escapes the catch and
     * fails the test. Any other exception propagates unchanged.
     */
    private suspend fun err(block: suspend () -> Any?): BattonApi.ApiError =
        try { block(); throw AssertionError("no error") } catch (e: BattonApi.ApiError) { e }

    /**
     * The server's approve reuses an existing Telegram account with the same name, so repeated
     * logins in one test share an account. The !! fails the test if poll gives no token.
     */
    private suspend fun login(): String {
        val s = BattonApi.loginStart("Pixel")
        server.approve(s.code, "Анна")
        return BattonApi.loginPoll(s.code, s.secret).second!!
    }

    @Test fun telegramLogin() = runBlocking<Unit> {
        val s = BattonApi.loginStart("Pixel")
        assertTrue(s.botUrl.startsWith("https://") && s.tgUrl.startsWith("tg:"))
        // While a login is pending the server sends token "", so this expects BattonApi to turn an
        // empty token into null.
        assertEquals("pending" to null, BattonApi.loginPoll(s.code, s.secret))
        server.approve(s.code, "Анна")
        val (status, token) = BattonApi.loginPoll(s.code, s.secret)
        assertEquals("ok", status)
        val me = BattonApi.me(token!!)
        assertEquals("Анна", me.name)
        assertTrue(me.telegram)
    }

    @Test fun emailLogin() = runBlocking<Unit> {
        BattonApi.emailStart("ivan@mail.ru")
        // The server mails a random code in 100000..999999, so "000000" can never match and the
        // bad_code reply is expected.
        assertEquals("Неверный код. Проверьте письмо.", err { BattonApi.emailVerify("ivan@mail.ru", "000000", "d") }.message)
        // verify deletes the mailbox entry on success, so each mailed code works only once.
        val token = BattonApi.emailVerify("ivan@mail.ru", server.mail("ivan@mail.ru")!!, "d")
        assertEquals("ivan@mail.ru", BattonApi.me(token).email)
    }

    @Test fun trialOnce() = runBlocking<Unit> {
        val t = login()
        val me = BattonApi.me(t)
        // A new account has no expiry, so its state is inactive and trial_available is true.
        assertTrue(!me.active && me.trialAvailable)
        val trial = BattonApi.trial(t)
        // The server sets the expiry to now plus 3 days, in seconds, which is why the comparison
        // divides millis by 1000.
        assertTrue(trial.active && trial.expireAt!! > System.currentTimeMillis() / 1000)
        assertFalse(BattonApi.me(t).trialAvailable)
        // The server marks the trial used on the first call, so a second call gets 409 trial_used.
        assertEquals(409, err { BattonApi.trial(t) }.status)
    }

    @Test fun siteLink() = runBlocking<Unit> {
        val url = BattonApi.siteLink(login(), "account")
        // The server URL-encodes the tab value; "account" passes through unchanged.
        assertTrue(url, url.startsWith("https://") && "tab=account" in url)
    }

    @Test fun logout() = runBlocking<Unit> {
        val t = login()
        BattonApi.logout(t)
        // logout drops the token from the server's token map, so the same token then gets 401.
        assertEquals(401, err { BattonApi.me(t) }.status)
    }

    @Test fun updateCheck() = runBlocking<Unit> {
        // Before offerUpdate the server replies available=false, and update() is expected to give
        // null.
        assertNull(BattonApi.update())
        // The bytes run 0..255 and wrap, so the content is not uniform.
        val apk = ByteArray(5000) { it.toByte() }
        server.offerUpdate(apk, 30, "2.0", "Исправления")
        val u = BattonApi.update()!!
        // The server sends the relative path /files/update.apk, so this expects BattonApi to
        // resolve it against the base URL.
        assertEquals("${server.url}/files/update.apk", u.url)
        assertEquals(MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }, u.sha256)
        assertEquals(5000L, u.size)
        assertEquals(30, u.versionCode)
    }

    @Test fun errorPaths() = runBlocking<Unit> {
        val e = err { BattonApi.me("nope") }
        assertEquals(listOf(401, "unauthorized", "Войдите заново."), listOf(e.status, e.key, e.message))
        server.stop()
        var reply = 502 to "Bad Gateway"
        // Binding succeeds only because server.stop(0) has released the port. The handler reads
        // reply on every request, so changing reply changes the next response.
        val fake = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { x ->
                val b = reply.second.toByteArray()
                x.sendResponseHeaders(reply.first, b.size.toLong())
                x.responseBody.use { it.write(b) }
            }
            start()
        }
        val bad = err { BattonApi.me("t") }
        // A non-JSON 502 reply is expected to become key http_<status> with a generic message.
        assertEquals("http_502" to "Сервер ответил ошибкой (502)", bad.key to bad.message)
        reply = 200 to "<html>"
        assertEquals("http_200", err { BattonApi.me("t") }.key)
        // With ok=false in a 200 reply, the key and message are expected to come from the body's
        // error and message fields.
        reply = 200 to """{"ok":false,"error":"busy","message":"Занято"}"""
        val no = err { BattonApi.emailStart("a@b.ru") }
        assertEquals("busy" to "Занято", no.key to no.message)
        fake.stop(0)
        // Once the bare server stops, nothing listens on the port and the call is expected to fail
        // with key "network".
        assertEquals("network", err { BattonApi.me("t") }.key)
        // Gives down() a started server to stop and leaves the port in the same state as after
        // other tests.
        server = BattonServer(port).apply { start() }
    }
}
