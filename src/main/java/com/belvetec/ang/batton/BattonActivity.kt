package com.belvetec.ang.batton

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.tencent.mmkv.MMKV

/** Запускающая активность: экраны Compose поверх [BattonViewModel]. */
class BattonActivity : ComponentActivity() {
    private val vm: BattonViewModel by viewModels()

    // Что сделать, когда пользователь разрешит VPN
    private var afterVpn: (() -> Unit)? = null
    private val vpnAsk = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) afterVpn?.invoke()
        afterVpn = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // MMKV — до первого обращения к модели
        MMKV.initialize(this)
        super.onCreate(savedInstanceState)
        setContent {
            val link by vm.open.collectAsState()
            val s by vm.state.collectAsState()
            LaunchedEffect(link) {
                val url = link ?: return@LaunchedEffect
                // tg: без Telegram не откроется — тогда ссылка на бота в браузере
                if (!go(view(url)) && !go(vm.fallbackUrl?.let(::view))) vm.toast("Не удалось открыть ссылку.")
                vm.opened()
            }
            LaunchedEffect(s.message) {
                val text = s.message ?: return@LaunchedEffect
                Toast.makeText(this@BattonActivity, text, Toast.LENGTH_LONG).show()
                vm.messageShown()
            }
            BattonApp(s, vm, ::withVpn) { go(Intent(Settings.ACTION_VPN_SETTINGS)) }
        }
    }

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    private fun go(intent: Intent?) = intent != null && runCatching { startActivity(intent) }.isSuccess

    /** Спрашивает разрешение VPN, если его ещё нет, затем выполняет [action]. */
    private fun withVpn(action: () -> Unit) {
        val ask = VpnService.prepare(this) ?: return action()
        afterVpn = action
        vpnAsk.launch(ask)
    }
}
