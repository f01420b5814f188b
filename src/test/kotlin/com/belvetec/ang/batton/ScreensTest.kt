package com.belvetec.ang.batton

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.stub.BattonServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** One stand-in: BattonApi reads its address once. */
internal val server: BattonServer by lazy {
    BattonServer().also { it.start(); System.setProperty("batton.base", it.url) }
}

@RunWith(AndroidJUnit4::class)
class ScreensTest {
    init { server }

    @get:Rule val rule = createAndroidComposeRule<BattonActivity>()

    private fun see(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun toast(text: String) = rule.waitUntil(5_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun emailLoginToServers() {
        see("Войти по почте")
        rule.onNodeWithText("Войти по почте").performClick()
        rule.onNodeWithText("Получить код").performClick()
        toast("Проверьте адрес почты.")
        rule.onNode(hasSetTextAction()).performTextInput("Ivan@Mail.ru")
        rule.onNodeWithText("Получить код").performClick()
        see("Код из письма")
        rule.onNode(hasSetTextAction()).performTextInput("12345")
        rule.onNodeWithText("Войти").performClick()
        toast("Код — 6 цифр из письма.")
        rule.onNode(hasSetTextAction()).performTextReplacement(server.mail("ivan@mail.ru")!!)
        rule.onNodeWithText("Войти").performClick()
        see("Почта: ivan@mail.ru")
        rule.onNodeWithText("Попробовать бесплатно").performClick()
        see("● ")
    }
}
