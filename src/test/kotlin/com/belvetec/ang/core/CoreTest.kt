/*
 * Tests the VPN service under Robolectric through LauncherManager and MessageHelper, watching what
 * the service reports. setUp initializes MMKV, lets VPN prepare pass without consent, and
 * registers a receiver that records each broadcast's (key, content) pair in got. runStarted plays
 * the system's part and then idles the looper. say sends a message code and returns the latest key
 * received. The assertions fix which reply key follows each request code, and what the foreground
 * notification card shows.
 */
package com.belvetec.ang.core

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.R
import com.belvetec.ang.batton.BattonStore
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.playSystem
import com.belvetec.ang.util.Utils
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(AndroidJUnit4::class)
class CoreTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Filled on the main looper, so it grows only after idle() runs pending broadcasts.
     */
    private val got = mutableListOf<Pair<Int, String?>>()
    private val nm get() = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))

    @Before
    fun setUp() {
        MMKV.initialize(app)
        ShadowVpnService.setPrepareResult(null)
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                got += i.getIntExtra("key", 0) to i.getStringExtra("content")
            }
        }, IntentFilter("app.battonvpn.vpn.action.activity"), Utils.receiverFlags())
    }

    // The system's part: run the service that startForegroundService recorded.
    private fun runStarted() = playSystem(app).also { idle() }

    /**
     * Runs pending main-looper tasks, including delivery of broadcasts to the receiver above.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns the latest recorded key, which could be left over from an earlier broadcast if the
     * service sends nothing. Returns null only when nothing was ever received.
     */
    private fun say(what: Int): Int? {
        MessageHelper.sendMsg2Service(app, what, "")
        idle()
        return got.lastOrNull()?.first
    }

    private fun cardSub(): String {
        // single() fails unless exactly one notification exists. The card's RemoteViews are
        // inflated into a FrameLayout to read the view's text.
        val card = nm.allNotifications.single().contentView.apply(app, FrameLayout(app))
        return card.findViewById<TextView>(R.id.batton_sub).text.toString()
    }

    @Test
    fun connectRestartAndDisconnect() {
        MmkvManager.encodeSettings("pref_speed_enabled", true)
        // The expiry is 5 days plus 1 hour ahead, in seconds. The extra hour keeps whole days at 5
        // despite seconds passing in the test: (432000 + 3600 − elapsed) / 86400 = 5.
        BattonStore.expireAt = System.currentTimeMillis() / 1000 + 5 * 86_400 + 3_600
        MmkvManager.replaceServers("battonvpn", listOf(
            ProfileItem("🇩🇪 GERMANY fast", "battonvpn", "vless", "127.0.0.1", 443, "id"),
            ProfileItem("🇳🇱 Amsterdam", "battonvpn", "vless", "127.0.0.1", 8443, "id")))
        // decodeServerList gives guids in stored order, here the German server then the Dutch one.
        val (de, nl) = MmkvManager.decodeServerList("battonvpn")
        LauncherManager.startService(app, de)
        runStarted()
        assertEquals(31 to "", got.last())
        // The remark "🇩🇪 GERMANY fast" is expected to show title-cased, with its parts joined by "
        // · ", followed by the days left.
        assertEquals("🇩🇪 Germany · fast · ещё 5 дн.", cardSub())
        assertEquals(11, say(1))

        MmkvManager.setSelectServer(nl)
        // After the selection changes, message 5 is expected to bring reply 31 again and the card
        // to name the new server.
        assertEquals(31, say(5))
        assertEquals("🇳🇱 Amsterdam · ещё 5 дн.", cardSub())

        assertEquals(41, say(4))
        // After message 4 the notification must be gone.
        assertEquals(0, nm.allNotifications.size)
        // The reply to message 1 now differs from the 11 given while connected.
        assertEquals(12, say(1))
    }

    @Test
    fun startWithoutStoredConfigFails() {
        // "gone" has no stored config, so the start should fail with key 32 and its message, and
        // no notification should appear.
        LauncherManager.startService(app, "gone")
        runStarted()
        assertEquals(32 to "Сервер не найден. Обновите серверы.", got.last())
        assertEquals(0, nm.allNotifications.size)
    }
}
