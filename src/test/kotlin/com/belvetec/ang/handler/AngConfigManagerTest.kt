/*
 * Tests AngConfigManager.updateConfigViaSub against MockWebServer. The cases are: plain and base64
 * bodies, the custom headers sent, guids and the selection kept across a resync, and the servers
 * kept when a download fails. sync queues one response and builds a subscription whose user agent
 * and JSON header map must reach the request. It stores that subscription under SUB_ID, and the
 * result is read back through BattonServers.rows().
 */
package com.belvetec.ang.handler

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.batton.BattonServers
import com.belvetec.ang.batton.BattonServers.SUB_ID
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.tencent.mmkv.MMKV
import java.util.Base64
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AngConfigManagerTest {
    private val server = MockWebServer()
    /**
     * The first remark is percent-encoded; the test expects it decoded to "А one".
     */
    private val links = "vless://id@one.example:443?security=reality&sni=a.b#%D0%90%20one\ntrojan://pw@two.example:8443#Two\n"

    @Before fun init() { MMKV.initialize(ApplicationProvider.getApplicationContext()); server.start() }
    @After fun stop() = server.close()

    /**
     * Each call queues exactly one response, so a second request in the same sync would find
     * nothing queued.
     */
    private fun sync(body: String, code: Int = 200): AngConfigManager.Result {
        server.enqueue(MockResponse(code = code, body = body))
        val item = SubscriptionItem(url = server.url("/sub").toString(), customUserAgent = "UA/1", subCustomHeaders = """{"x-hwid":"h1"}""")
        return AngConfigManager.updateConfigViaSub(SubscriptionCache(SUB_ID, item))
    }

    private fun names() = BattonServers.rows().map { it.name }

    @Test fun plainBodyGivesServersSkipsNonLinksAndSendsHeaders() {
        // The two links count as successes; the "not a link" line accounts for the 1.
        assertEquals(AngConfigManager.Result(2, 1), sync(links + "not a link\n"))
        assertEquals(listOf("А one", "Two"), names())
        assertEquals(
            ProfileItem("А one", SUB_ID, "vless", "one.example", 443, "id", mapOf("security" to "reality", "sni" to "a.b")),
            MmkvManager.decodeServerConfig(BattonServers.rows()[0].guid),
        )
        // The first recorded request, which is the sync above.
        val req = server.takeRequest()
        assertEquals("UA/1", req.headers["User-Agent"])
        assertEquals("h1", req.headers["x-hwid"])
    }

    @Test fun base64ResyncKeepsSelectionThenFailedDownloadKeepsServers() {
        sync(links)
        val before = BattonServers.rows()
        MmkvManager.setSelectServer(before[1].guid)
        // URL-safe base64 without padding must decode to the same links. Equal rows show the guids
        // survive the resync, so the selection does too.
        assertEquals(2, sync(Base64.getUrlEncoder().withoutPadding().encodeToString(links.toByteArray())).successCount)
        assertEquals(before, BattonServers.rows())
        assertEquals(before[1].guid, BattonServers.ensureSelected(BattonServers.rows()))
        // A 500 with an empty body counts 0, and the stored servers must stay as they were.
        assertEquals(0, sync("", 500).successCount)
        assertEquals(before, BattonServers.rows())
    }
}
