/*
 * Drives BattonActivity through Compose UI under Robolectric: email and Telegram sign-in, the
 * trial, the account links, the VPN connect and logout. All tests share one BattonServer, created
 * lazily at top level; it starts once per process and sets batton.base. Server accounts therefore
 * persist from test to test. The helpers wait in different ways: see waits for text, toast waits
 * for the latest toast, and until advances the main looper and plays the system's part on each
 * poll. opened waits for the next started activity and consumes it.
 */
package com.belvetec.ang.batton

import android.content.Intent
import android.provider.Settings
import androidx.activity.viewModels
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.playSystem
import com.belvetec.ang.stub.BattonServer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** One stand-in: BattonApi reads its address once. */
internal val server: BattonServer by lazy {
    // The URL is known only after start binds a port chosen by the OS, so the property is set
    // right after start and before BattonApi first reads it.
    BattonServer().also { it.start(); System.setProperty("batton.base", it.url) }
}

@RunWith(AndroidJUnit4::class)
class ScreensTest {
    /**
     * Initializers run in source order, so this starts the server before the rule on the next line
     * creates the activity.
     */
    init { server }

    @get:Rule val rule = createAndroidComposeRule<BattonActivity>()

    /**
     * The text may be a substring, and waitUntil throws if nothing matches within 10 seconds.
     */
    private fun see(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * waitForIdle inside the condition lets pending main-thread work post its toast before the
     * check.
     */
    private fun toast(text: String) = rule.waitUntil(5_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == text }

    /** Waits with the clock running and the system's part played. */
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) {
        // Advancing the fake clock by 200 ms per poll lets delayed posts, such as repeated
        // polling, fire.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        playSystem(rule.activity.application)
        cond()
    }

    /**
     * peek waits without consuming. nextStartedActivity then removes the intent, so the next
     * opened() waits for a new one.
     */
    private fun opened(): Intent {
        until { shadowOf(rule.activity).peekNextStartedActivity() != null }
        return shadowOf(rule.activity).nextStartedActivity
    }

    /**
     * Scrolling first reaches items below the visible area before the click.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun emailLoginToServers() {
        see("Войти по почте")
        rule.onNodeWithText("Войти по почте").performClick()
        rule.onNodeWithText("Получить код").performClick()
        // With the field empty, the expected toast matches the text BattonServer returns for
        // bad_email.
        toast("Проверьте адрес почты.")
        // Mixed case on purpose: the server lowercases the address, and server.mail below is
        // looked up in lowercase.
        rule.onNode(hasSetTextAction()).performTextInput("Ivan@Mail.ru")
        rule.onNodeWithText("Получить код").performClick()
        see("Код из письма")
        rule.onNode(hasSetTextAction()).performTextInput("12345")
        rule.onNodeWithText("Войти").performClick()
        // The server's bad-code reply has different text, so this toast comes from the app's own
        // check on the 5-digit entry.
        toast("Код — 6 цифр из письма.")
        // Replaces the 5 digits rather than appending to them.
        rule.onNode(hasSetTextAction()).performTextReplacement(server.mail("ivan@mail.ru")!!)
        rule.onNodeWithText("Войти").performClick()
        see("Почта: ivan@mail.ru")
        rule.onNodeWithText("Попробовать бесплатно").performClick()
        see("● ")
        // The server records the headers of the last /sub request with lowercased keys, so the
        // names are checked in lowercase.
        assertTrue(server.lastSubHeaders.keys.containsAll(
            listOf("user-agent", "x-hwid", "x-device-os", "x-ver-os", "x-device-model")))
        tap("Аккаунт и привязка")
        assertTrue(opened().dataString!!.matches(Regex("https://.*tab=account.*")))
        tap("Защита при обрыве VPN")
        assertEquals(Settings.ACTION_VPN_SETTINGS, opened().action)
        tap("Выйти из аккаунта")
        until { shows("Войти по почте") }
    }

    @Test
    fun telegramLoginDeniedThenThroughTunnelConnects() {
        // A null prepare result means the VPN needs no consent dialog, so connecting proceeds
        // without one.
        ShadowVpnService.setPrepareResult(null)
        // An account past its trial, so that the login through the tunnel connects by itself
        runBlocking {
            val s = BattonApi.loginStart("test")
            server.approve(s.code, "Anna")
            // Using the trial gives the Telegram account "Anna" an active subscription. approve
            // reuses that account by name below, so the tunnel login lands on a paid account.
            BattonApi.trial(BattonApi.loginPoll(s.code, s.secret).second!!)
        }
        see("Войти через Telegram")
        tap("Войти через Telegram")
        // The server puts the login code in the start parameter of its bot links, so it is read
        // back from the opened intent.
        server.deny(opened().data!!.getQueryParameter("start")!!)
        until { ShadowToast.getTextOfLatestToast() == "Вход отменён." }
        tap("Войти через Telegram (через VPN)")
        val code = opened().data!!.getQueryParameter("start")!!
        // viewModels returns the activity's own instance, so this reads the app's actual state:
        // the tunnel is up before approval.
        assertTrue(rule.activity.viewModels<BattonViewModel>().value.state.value.running)
        server.approve(code, "Anna")
        until { shows("Отключить") && shows("Telegram") }
        tap("Отключить")
        until { shows("Подключить") }
    }

    @Test
    fun unknownTokenReturnsToLogin() {
        // BattonServer answers /me for an unknown token with 401 and "Войдите заново.", which is
        // expected to reach the state message.
        BattonStore.token = "unknown"
        val vm = BattonViewModel(rule.activity.application)
        until { vm.state.value.screen == Screen.Login }
        assertEquals("Войдите заново.", vm.state.value.message)
    }
}
