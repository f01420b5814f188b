package com.belvetec.ang

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.belvetec.ang.batton.BattonActivity
import com.belvetec.ang.service.BattonVpnService
import com.belvetec.ang.stub.BattonServer
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

private var vpn: ServiceController<BattonVpnService>? = null

/** The system's part for the VPN service: a service that stopped itself is destroyed, a recorded start runs. */
internal fun playSystem(app: Application) {
    if (vpn?.get()?.application !== app) vpn = null
    vpn?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); vpn = null }
    val intent = shadowOf(app).nextStartedService ?: return
    vpn = (vpn ?: Robolectric.buildService(BattonVpnService::class.java, intent).create()).apply {
        withIntent(intent).startCommand(0, 1)
    }
}

/**
 * The start command (scripts/start.sh): the Batton server stand-in, then BattonActivity under
 * Robolectric pointed at it. Prints what the screen shows; reads `tap TEXT`, `type TEXT` and `quit`.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    private val server = BattonServer(System.getProperty("port", "0").toInt()).apply {
        start()
        System.setProperty("batton.base", url)
        System.getProperty("update")?.let { offerUpdate(File(it).readBytes(), 20, "1.1", "Новая версия") }
    }

    @get:Rule val rule = createAndroidComposeRule<BattonActivity>()

    @Test
    fun run() {
        println("Batton server stand-in: ${server.url}")
        // The user has granted the VPN permission before; playSystem plays the system's part.
        ShadowVpnService.setPrepareResult(null)
        val app = rule.activity.application
        val input = System.`in`.bufferedReader()
        var shown = ""
        var toast: String? = null
        while (true) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
            Thread.sleep(250)
            playSystem(app)
            shadowOf(rule.activity).nextStartedActivity?.let { println("> opens ${it.dataString ?: it.action}") }
            ShadowToast.getTextOfLatestToast()?.takeIf { it != toast }?.let { toast = it; println("> $it") }
            val screen = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().joinToString("\n") {
                val text = (it.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                    listOfNotNull(it.config.getOrNull(SemanticsProperties.EditableText))).joinToString(" ")
                if (it.config.getOrNull(SemanticsActions.OnClick) != null) "[$text]" else text
            }
            if (screen != shown) { shown = screen; println("──────\n$screen\n──────") }
            if (!input.ready()) continue
            val line = input.readLine()?.trim() ?: return
            runCatching {
                when {
                    line == "quit" -> return
                    line.startsWith("tap ") ->
                        rule.onAllNodesWithText(line.removePrefix("tap "), substring = true)[0].performScrollTo().performClick()
                    line.startsWith("type ") ->
                        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(line.removePrefix("type "))
                    else -> println("tap TEXT | type TEXT | quit")
                }
            }.onFailure { println("! ${it.message?.lineSequence()?.first()}") }
        }
    }
}
