/*
 * Tests the MMKV-backed storage, here running on SharedPreferences. It covers three areas: the
 * token is stored sealed and a plaintext token is migrated on read; removing a subscription
 * removes its servers and their configs; and ensureSelected keeps a valid selection or falls back
 * to the first row.
 */
package com.belvetec.ang.handler

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.batton.BattonServers
import com.belvetec.ang.batton.BattonStore
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StorageTest {
    @Before fun init() { MMKV.initialize(ApplicationProvider.getApplicationContext()) }

    /**
     * The stored form of the token, read past BattonStore; !! fails the test if nothing was
     * stored.
     */
    private fun raw() = MmkvManager.decodeSettingsString("batton_token")!!

    @Test fun tokenIsSealedAndPlaintextMigrated() {
        BattonStore.token = "secret"
        assertFalse("secret" in raw())
        assertEquals("secret", BattonStore.token)
        // Writes a plaintext token straight to storage. Reading it through BattonStore must both
        // return it and rewrite it in sealed form, as the next assertion shows.
        MmkvManager.encodeSettings("batton_token", "abc")
        assertEquals("abc", BattonStore.token)
        assertFalse("abc" in raw())
        assertEquals("abc", BattonStore.token)
    }

    @Test fun serversFollowTheirSubscription() {
        fun p(n: String, sub: String) = ProfileItem(n, sub, "vless", "h", 1, "u")
        fun names(sub: String) = MmkvManager.decodeServerList(sub).map { MmkvManager.decodeServerConfig(it)?.remarks }
        MmkvManager.encodeSubscription("a", SubscriptionItem(url = "x"))
        MmkvManager.encodeSubscription("b", SubscriptionItem(url = "y"))
        MmkvManager.replaceServers("a", listOf(p("1", "a"), p("2", "a"), p("3", "a")))
        MmkvManager.replaceServers("b", listOf(p("4", "b")))
        assertEquals(listOf("1", "2", "3"), names("a"))
        val old = MmkvManager.decodeServerList("a")
        // Removing "a" must drop the subscription, its server list and each config listed there,
        // while "b" is untouched.
        MmkvManager.removeSubscription("a")
        assertEquals(listOf("b"), MmkvManager.decodeSubscriptions().map { it.guid })
        assertEquals(emptyList<String>(), names("a"))
        assertNull(MmkvManager.decodeServerConfig(old[0]))
        assertEquals(listOf("4"), names("b"))
    }

    @Test fun ensureSelectedKeepsOrPicks() {
        val rows = listOf(BattonServers.Row("g1", "A"), BattonServers.Row("g2", "B"))
        MmkvManager.setSelectServer("gone")
        // "gone" is not among the rows, so the first row is picked and saved as the selection.
        assertEquals("g1", BattonServers.ensureSelected(rows))
        assertEquals("g1", MmkvManager.getSelectServer())
        MmkvManager.setSelectServer("g2")
        // A selection that is among the rows is kept.
        assertEquals("g2", BattonServers.ensureSelected(rows))
    }
}
