/*
 * Tests the update banner and install flow of BattonActivity, using the shared server from
 * ScreensTest, which sits in the same package. Each test instance offers a 100,000-byte update,
 * version 30, before the rule launches the activity, so the banner appears on start. HeldSession
 * replaces Robolectric's session shadow and keeps the commit's IntentSender. The success test then
 * sends the installer's status through it by hand.
 */
package com.belvetec.ang.batton

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowToast

/** Holds the commit's receiver: Robolectric answers it without a status. */
@Implements(PackageInstaller.Session::class)
class HeldSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) { status = statusReceiver }

    /**
     * Static, so it holds the receiver of the latest commit in the process and is not reset
     * between tests.
     */
    companion object { var status: IntentSender? = null }
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [HeldSession::class])
class UpdaterTest {
    /**
     * Touching server also triggers its lazy start and the batton.base setting, before the rule on
     * the next line exists.
     */
    init { server.offerUpdate(ByteArray(100_000) { it.toByte() }, 30, "2.0", "Исправления") }

    @get:Rule val rule = createAndroidComposeRule<BattonActivity>()

    private val installer get() = rule.activity.packageManager.packageInstaller

    // waitUntil idles the main looper only through the condition
    private fun until(check: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); check() }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun badChecksumStopsInstall() {
        until { shown("Доступна версия 2.0") }
        // The app keeps the sha256 from the earlier check, while the download now returns all-zero
        // bytes, so the hashes differ.
        server.offerUpdate(ByteArray(100_000), 30, "2.0", "")
        rule.onNodeWithText("Обновить").performClick()
        until { ShadowToast.getTextOfLatestToast() == "Файл обновления повреждён. Попробуйте ещё раз." }
        // No install session may be opened when the checksum fails.
        assertTrue(installer.allSessions.isEmpty())
    }

    @Test
    fun matchingDownloadInstalls() {
        until { shown("Доступна версия 2.0") }
        rule.onNodeWithText("Обновить").performClick()
        until { shown("Установка…") }
        // Stands in for the installer reporting success through the receiver HeldSession kept.
        HeldSession.status!!.sendIntent(rule.activity, 0,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        until { shown("Обновить") }
        // A successful install is expected to show no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun laterHidesTheBanner() {
        until { shown("Доступна версия 2.0") }
        rule.onNodeWithText("Позже").performClick()
        // After "Позже" the banner text must vanish.
        until { !shown("Доступна версия") }
    }
}
