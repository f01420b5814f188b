package com.belvetec.ang.batton

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Ink = Color(0xFF1C2129)
private val Accent = Color(0xFF2F6FDF)
private val Off = Color(0xFF9AA3AF)
private val Soft = Color(0xFFE6EDF8)
private val Round = RoundedCornerShape(10.dp)

@Composable
internal fun Body(text: String) = BasicText(text, style = TextStyle(Ink, 16.sp, lineHeight = 22.sp))

/** Ряд из [count] квадратиков; при [animated] они мигают по очереди. */
@Composable
internal fun Cells(modifier: Modifier, count: Int, animated: Boolean) {
    val t = rememberInfiniteTransition()
    Row(modifier, Arrangement.SpaceBetween) {
        repeat(count) { i ->
            val a = if (!animated) 1f else t.animateFloat(0.2f, 1f,
                infiniteRepeatable(tween(500), RepeatMode.Reverse, StartOffset(i * 80))).value
            Box(Modifier.size(10.dp).alpha(a).background(Accent, RoundedCornerShape(2.dp)))
        }
    }
}

@Composable
private fun Title(text: String) =
    BasicText(text, Modifier.padding(top = 16.dp, bottom = 8.dp), TextStyle(Ink, 22.sp, FontWeight.Bold))

/** Кнопка: белый текст на синем (нажатую затемняет clickable), серая когда недоступна. */
@Composable
private fun Button(text: String, enabled: Boolean = true, onClick: () -> Unit) = Box(
    Modifier.fillMaxWidth().padding(vertical = 4.dp).background(if (enabled) Accent else Off, Round)
        .clickable(enabled, onClick = onClick).padding(14.dp),
    contentAlignment = Alignment.Center,
) { BasicText(text, style = TextStyle(Color.White, 16.sp, FontWeight.Medium)) }

/** Строка меню с подписью из [ComposableSingletonsBattonScreens]. */
@Composable
private fun Line(onClick: () -> Unit, label: @Composable () -> Unit) =
    Box(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp)) { label() }

@Composable
private fun Field(value: MutableState<String>, type: KeyboardType) = BasicTextField(
    value.value, { value.value = it },
    Modifier.fillMaxWidth().padding(vertical = 4.dp).background(Soft, Round).padding(14.dp),
    textStyle = TextStyle(Ink, 16.sp), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = type),
)

/** Весь интерфейс: экран выбирается по [BattonState.screen]. */
@Composable
internal fun BattonApp(s: BattonState, vm: BattonViewModel, vpn: (() -> Unit) -> Unit, vpnSettings: () -> Unit) =
    Column(
        Modifier.fillMaxSize().background(Color.White).safeDrawingPadding()
            .verticalScroll(rememberScrollState()).padding(20.dp)
    ) {
        when (s.screen) {
            Screen.Loading -> {
                Title("BatonVPN")
                Body("Загрузка…")
                Cells(Modifier.padding(top = 20.dp).fillMaxWidth(), 12, animated = true)
            }
            Screen.Login, Screen.Home -> {
                Update(s, vm)
                if (s.screen == Screen.Login) Login(s, vm, vpn) else Home(s, vm, vpn, vpnSettings)
            }
        }
    }

/** Баннер обновления; «Позже» прячет его для этой версии. */
@Composable
private fun Update(s: BattonState, vm: BattonViewModel) {
    val u = s.update
    if (u != null && u.versionCode != s.updateDismissed) Column(
        Modifier.fillMaxWidth().padding(bottom = 8.dp).background(Soft, Round).padding(14.dp)
    ) {
        Body("Доступна версия ${u.versionName}")
        if (u.notes.isNotBlank()) Body(u.notes)
        when (val p = s.updating) {
            null -> {
                Button("Обновить", onClick = vm::installUpdate)
                Button("Позже", onClick = vm::dismissUpdate)
            }
            -1 -> Body("Установка…")
            else -> Body("Загрузка $p%")
        }
    }
}

@Composable
private fun Login(s: BattonState, vm: BattonViewModel, vpn: (() -> Unit) -> Unit) {
    Title("Вход")
    when {
        s.waitingForTelegram -> {
            Body("Ждём подтверждения в Telegram…")
            Button("Отмена", onClick = vm::cancelLogin)
        }
        s.emailStep == 0 -> {
            Button("Войти через Telegram", !s.busy) { vm.startLogin() }
            Button("Войти через Telegram (через VPN)", !s.busy) { vpn { vm.startLogin(withTunnel = true) } }
            Button("Войти по почте", !s.busy, vm::emailOpen)
        }
        else -> {
            val address = rememberSaveable { mutableStateOf(s.email) }
            val code = rememberSaveable(s.emailStep) { mutableStateOf("") }
            if (s.emailStep == 1) {
                Body("Адрес почты")
                Field(address, KeyboardType.Email)
                Button("Получить код", !s.busy) { vm.emailStart(address.value) }
            } else {
                Body("Код из письма (6 цифр) на ${s.email}")
                Field(code, KeyboardType.NumberPassword)
                Button("Войти", !s.busy) { vm.emailVerify(code.value) }
            }
            Button("Назад", onClick = vm::emailBack)
        }
    }
    if (s.busy) Body("Подождите…")
}

@Composable
private fun Home(s: BattonState, vm: BattonViewModel, vpn: (() -> Unit) -> Unit, vpnSettings: () -> Unit) {
    val me = s.me
    if (me != null) {
        Title(me.name.ifBlank { "Аккаунт" })
        Body(if (me.email.isNotBlank()) "Почта: ${me.email}" else "Telegram")
        val days = BattonNotice.daysLeft(me.expireAt ?: 0)
        Body("Тариф: ${me.plan.ifBlank { "нет" }}" + if (days.isEmpty()) "" else ", $days")
        Body("Устройств: ${me.devicesLimit}")
        if (!me.active) {
            Body(if (me.priceLine.isNotBlank()) me.priceLine else "Подписка не активна.")
            Button("Оплатить на сайте", onClick = vm::paySite)
        }
        if (me.trialAvailable) Button("Попробовать бесплатно", !s.busy, vm::activateTrial)
    }
    Title("Серверы")
    if (s.servers.isEmpty()) Body(if (s.busy) "Загружаем серверы…" else "Серверов пока нет.")
    s.servers.forEach { r ->
        val on = r.guid == s.selected
        Box(
            Modifier.fillMaxWidth().padding(vertical = 2.dp).background(if (on) Soft else Color.Transparent, Round)
                .clickable { vm.select(r.guid) }.padding(12.dp)
        ) { Body(if (on) "● ${r.name}" else r.name) }
    }
    if (s.running || s.connecting) Button(if (s.connecting) "Подключаем…" else "Отключить", onClick = vm::disconnect)
    else Button("Подключить", s.selected != null) { vpn(vm::connect) }
    ComposableSingletonsBattonScreens.connectingIndicator(s.connecting)
    Line({ vm.refresh(force = true) }, ComposableSingletonsBattonScreens.updateServersLabel)
    Line({ me?.let { vm.openLink(it.supportUrl) } }, ComposableSingletonsBattonScreens.supportLabel)
    Line({ vm.openSite("account") }, ComposableSingletonsBattonScreens.accountAndBindingLabel)
    Line(vpnSettings, ComposableSingletonsBattonScreens.vpnProtectionLabel)
    Line(vm::logout, ComposableSingletonsBattonScreens.logOutAccountLabel)
}
