/*
 * Holds the state of the VPN client's main screen in one StateFlow and updates it from three
 * sources: broadcasts from the engine service, broadcasts from the system package installer, and
 * account calls made through BattonApi. Login runs either through Telegram (start, bot link,
 * polling) or through an emailed code. A successful login stores a token and calls refresh, which
 * fetches the account and hands it to applyMe, where servers are synced and the screen becomes
 * Home. Login and refresh jobs are kept so that a new call can cancel an older one, and onCleared
 * undoes the receivers and the service message set up in init.
 */
package com.belvetec.ang.batton

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Состояние ядра приходит через broadcast, кабинет и список серверов — через refresh().
 */
class BattonViewModel(private val app: Application) : AndroidViewModel(app) {

    /**
     * Every change goes through update with copy, so the receivers and the coroutines each change
     * only their own fields without losing the others' writes.
     */
    private val _state = MutableStateFlow(BattonState())
    val state = _state.asStateFlow()
    /**
     * Written only by startLogin from the bot link, so the screen has a second link to offer if
     * the first one fails to open.
     */
    var fallbackUrl: String? = null
        private set

    // Открыть в браузере — разовое событие, потребляется экраном
    private val _open = MutableStateFlow<String?>(null)
    /**
     * StateFlow does not emit a value equal to the current one, so the screen must call opened()
     * after using a link, or the same URL set again would not show up.
     */
    val open = _open.asStateFlow()
    fun opened() { _open.value = null }

    /**
     * Kept so that a new login or a forced refresh can cancel the one still running, and so
     * onCleared can stop both.
     */
    private var loginJob: Job? = null
    private var refreshJob: Job? = null
    /**
     * Start time of the last refresh that was allowed to run, used for the 15-second throttle in
     * refresh.
     */
    private var lastRefresh = 0L
    /**
     * Set only when a Telegram login finished through the login tunnel. applyMe reads it once and
     * clears it.
     */
    private var connectAfterLogin = false
    // Туннель поднят на время входа в Telegram
    private var loginTunnel = false

    // 11/31 — ядро запущено, 12/41 — остановлено, 32 — ошибка запуска
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing key reads as 0 and matches no branch. Codes not listed here are ignored.
            when (intent?.getIntExtra("key", 0)) {
                11, 31 -> _state.update { it.copy(running = true, connecting = false) }
                12, 41 -> _state.update { it.copy(running = false, connecting = false) }
                // A missing or blank error text from the service falls back to the generic
                // suggestion to try another server.
                32 -> _state.update { it.copy(running = false, connecting = false,
                    message = intent.getStringExtra("content")?.takeIf { m -> m.isNotBlank() }
                        ?: "Не удалось подключиться. Попробуйте другой сервер.") }
            }
        }
    }

    /**
     * Итог установки от системного установщика: успех, отмена, ошибка
     * или запрос подтверждения у пользователя.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            // A missing status reads as -999 and ends in the else branch with the generic failure
            // message.
            when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)) {
                PackageInstaller.STATUS_SUCCESS ->
                    // Успех: прячем прогресс установки
                    _state.update { it.copy(updating = null) }
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // If the system gives no confirmation intent, nothing changes and the install
                    // progress stays on screen.
                    val confirm = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                    // The activity is started from the application context, not from an Activity,
                    // so FLAG_ACTIVITY_NEW_TASK is required.
                    if (confirm != null) runCatching { app.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        .onFailure {
                            _state.update { it.copy(updating = null,
                                message = "Не удалось открыть установку. Скачайте обновление из бота.") }
                        }
                }
                PackageInstaller.STATUS_FAILURE_ABORTED ->
                    _state.update { it.copy(updating = null, message = "Установка отменена.") }
                else ->
                    _state.update { it.copy(updating = null,
                        message = "Не удалось установить обновление" +
                            (intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)?.let { ": $it" } ?: ".")) }
            }
        }
    }

    init {
        ContextCompat.registerReceiver(app, receiver, IntentFilter("app.battonvpn.vpn.action.activity"),
            Utils.receiverFlags())
        // Слушаем итог установки обновления (ответ системного установщика)
        ContextCompat.registerReceiver(app, updateReceiver, IntentFilter(BattonUpdater.action(app)),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        // Runs in init before any new download, so each screen session starts without files left
        // by an earlier update.
        BattonUpdater.cleanup(app)
        // Сообщение 1 службе; парное сообщение 2 уходит в onCleared()
        MessageHelper.sendMsg2Service(app, 1, "")

        // Движку нужны гео-файлы из assets — распаковываем их в фоне.
        viewModelScope.launch(Dispatchers.IO) { SettingsManager.initAssets(app, app.assets) }

        // Дефолты — один раз: IPv6 и показ скорости.
        if (!MmkvManager.decodeSettingsBool(KEY_IPV6_DONE, false)) {
            // The marker key is written right after the default, so the default is applied once
            // and a later choice by the user is never overwritten.
            MmkvManager.encodeSettings("pref_ipv6_enabled", true)
            MmkvManager.encodeSettings(KEY_IPV6_DONE, true)
        }
        if (!MmkvManager.decodeSettingsBool(KEY_SPEED_DONE, false)) {
            MmkvManager.encodeSettings("pref_speed_enabled", true)
            MmkvManager.encodeSettings(KEY_SPEED_DONE, true)
        }

        viewModelScope.launch { checkUpdate() }

        // firstLoad skips the throttle and shows the busy state. With no stored token it only
        // switches to the login screen.
        refresh(firstLoad = true)
        // Раз в минуту: если активная подписка уже истекла — перечитываем кабинет.
        viewModelScope.launch {
            while (isActive) {
                delay(60_000)
                val me = _state.value.me
                // expireAt is in seconds and is compared in milliseconds: 1_700_000_000 becomes
                // 1_700_000_000_000 ms. force then skips the throttle and makes applyMe read the
                // account again.
                val expireAt = me?.expireAt
                if (me != null && me.active && expireAt != null &&
                    expireAt * 1000L < System.currentTimeMillis()
                ) refresh(force = true)
            }
        }
    }

    override fun onCleared() {
        // Each cleanup step is wrapped by itself, so a failure in one, such as unregistering a
        // receiver that is not registered, does not skip the others.
        runCatching { MessageHelper.sendMsg2Service(app, 2, "") }
        runCatching { app.unregisterReceiver(receiver) }
        runCatching { app.unregisterReceiver(updateReceiver) }
        loginJob?.cancel()
        refreshJob?.cancel()
    }

    fun toast(text: String?) = _state.update { it.copy(message = text) }
    fun messageShown() = _state.update { it.copy(message = null) }

    // --- вход через Telegram: гостевой старт → бот на телефоне → опрос ---

    fun startLogin(withTunnel: Boolean = false) {
        // Only the polling phase is guarded. A second call during loginStart cancels the first job
        // and starts over.
        if (_state.value.waitingForTelegram) return
        loginJob?.cancel()
        loginJob = viewModelScope.launch {
            try {
                _state.update { it.copy(busy = true, message = null) }
                // trim drops the edge space when one of the Build fields is empty.
                val device = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
                val start = BattonApi.loginStart(device)
                // Сначала поднимаем туннель для входа, потом открываем бота
                if (withTunnel && start.tunnelSub.isNotBlank()) {
                    // The tunnel must already run before the bot link is emitted below, so that
                    // Telegram can reach the network while it is open.
                    openLoginTunnel(start)
                }
                _state.update { it.copy(busy = false, waitingForTelegram = true) }
                fallbackUrl = start.botUrl
                // Prefers the direct Telegram link and uses the bot link when that one is blank.
                _open.value = start.tgUrl.ifBlank { start.botUrl }
                // 10 minutes is 600_000 ms. With a 2-second delay this gives about 300 polls at
                // most.
                val deadline = System.currentTimeMillis() + 10 * 60_000
                while (isActive && System.currentTimeMillis() < deadline) {
                    delay(2_000)
                    // A failed poll counts as "pending", so network errors never end the login.
                    // Only the server answers, the 10-minute deadline or cancellation end it;
                    // a cancellation during the poll is passed on, not counted as "pending".
                    val (status, token) = runCatching { BattonApi.loginPoll(start.code, start.secret) }
                        .onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }
                        .getOrDefault("pending" to null)
                    when {
                        // An "ok" with no token falls through and polling goes on. Any other
                        // status is also treated as pending.
                        status == "ok" && token != null -> {
                            BattonStore.token = token
                            // loginTunnel must be read before closeLoginTunnel resets it, or the
                            // automatic connect after login would never happen.
                            connectAfterLogin = loginTunnel
                            closeLoginTunnel()
                            _state.update { it.copy(waitingForTelegram = false) }
                            refresh(firstLoad = true)
                            return@launch
                        }
                        status == "denied" ->
                            return@launch stopLogin("Вход отменён.")
                        status == "expired" ->
                            return@launch stopLogin("Время входа вышло. Попробуйте ещё раз.")
                    }
                }
                stopLogin("Время входа вышло. Попробуйте ещё раз.")
            } catch (e: BattonApi.ApiError) {
                stopLogin(e.message)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // отмена — не превращаем в «попробуйте ещё раз»
                throw e
            } catch (e: Exception) {
                stopLogin("Не удалось войти. Попробуйте ещё раз.")
            }
        }
    }

    // Поднимает тоннель на время входа и ждёт его запуска (state.running), не дольше 8 с.
    private suspend fun openLoginTunnel(ls: BattonApi.LoginStart) {
        _state.update { it.copy(message = "Подключаем Telegram…") }
        // If syncLogin returns null, login goes on without a tunnel, and loginTunnel stays false
        // so closeLoginTunnel does nothing.
        val sub = BattonServers.syncLogin(app, ls.tunnelSub, ls.subUa) ?: return
        loginTunnel = true
        LauncherManager.startService(app, sub)
        val deadline = System.currentTimeMillis() + 8_000
        // Checks every 250 ms, at most about 32 times. running is set by the receiver on codes 11
        // or 31. A timeout is silent, and the login goes on either way.
        while (!_state.value.running && System.currentTimeMillis() < deadline) delay(250)
        _state.update { it.copy(message = null) }
    }

    // Гасит тоннель от входа (после успешного входа / при отмене / ошибке).
    private fun closeLoginTunnel() {
        // Does nothing when no login tunnel is up, so every exit path can call it without a check.
        if (!loginTunnel) return
        loginTunnel = false
        LauncherManager.stopService(app)
        BattonServers.clearLogin()
    }

    fun cancelLogin() {
        loginJob?.cancel()
        // A null message also clears any text shown during login.
        stopLogin(null)
    }

    /**
     * Shared end of every login path that fails or is cancelled: close the tunnel and leave the
     * waiting state.
     */
    private fun stopLogin(msg: String?) {
        closeLoginTunnel()
        _state.update { it.copy(busy = false, waitingForTelegram = false, message = msg) }
    }

    fun emailOpen() = _state.update { it.copy(emailStep = 1, message = null) }

    /**
     * Step 2 goes back to 1. Any other step goes to 0, which closes the email form.
     */
    fun emailBack() = _state.update { it.copy(emailStep = if (it.emailStep == 2) 1 else 0, busy = false) }

    fun emailStart(raw: String) {
        val email = raw.trim().lowercase()
        if (!email.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[a-z]{2,24}$"))) return toast("Проверьте адрес почты.")
        if (_state.value.busy) return
        viewModelScope.launch {
            try {
                _state.update { it.copy(busy = true, message = null) }
                BattonApi.emailStart(email)
                // The normalized address is kept in state because emailVerify reads it from there,
                // not from its own input.
                _state.update { it.copy(busy = false, emailStep = 2, email = email) }
            } catch (e: BattonApi.ApiError) {
                _state.update { it.copy(busy = false, message = e.message) }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(busy = false, message = "Не удалось отправить код. Попробуйте ещё раз.") }
            }
        }
    }

    fun emailVerify(raw: String) {
        // Every non-digit is dropped: "123 456" becomes "123456", but "12-34-5" leaves only 5
        // digits and is rejected.
        val code = raw.filter { it.isDigit() }
        if (code.length != 6) return toast("Код — 6 цифр из письма.")
        if (_state.value.busy) return
        viewModelScope.launch {
            try {
                _state.update { it.copy(busy = true, message = null) }
                val device = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
                val token = BattonApi.emailVerify(_state.value.email, code, device)
                BattonStore.token = token
                _state.update { it.copy(busy = false, emailStep = 0) }
                refresh(firstLoad = true)
            } catch (e: BattonApi.ApiError) {
                _state.update { it.copy(busy = false, message = e.message) }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(busy = false, message = "Не удалось войти. Попробуйте ещё раз.") }
            }
        }
    }

    /** Сразу к оплате на сайте. */
    fun paySite() = openSite("pay")

    fun openSite(tab: String) {
        // With no token nothing happens and no message is shown.
        val token = BattonStore.token ?: return
        viewModelScope.launch {
            try {
                openLink(BattonApi.siteLink(token, tab))
            } catch (e: BattonApi.ApiError) {
                toast(e.message)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                toast("Не удалось открыть сайт. Попробуйте ещё раз.")
            }
        }
    }

    fun logout() {
        // A refresh still in flight would put the account back on screen after logout.
        refreshJob?.cancel()
        viewModelScope.launch {
            LauncherManager.stopService(app)
            BattonStore.token?.let { BattonApi.logout(it) }
            BattonStore.token = null
            BattonStore.expireAt = 0L
            BattonServers.clear()
            // The state is replaced with a fresh one, so account, servers, messages and update
            // data are all dropped, not just the screen.
            _state.update { BattonState(screen = Screen.Login, running = false) }
        }
    }

    // --- данные аккаунта ---

    /** Перечитать кабинет. Без токена — экран входа; повторы чаще 15 с отбрасываются, если не firstLoad/force. */
    fun refresh(firstLoad: Boolean = false, force: Boolean = false) {
        val token = BattonStore.token
        if (token == null) {
            _state.update { it.copy(screen = Screen.Login) }
            return
        }
        val now = System.currentTimeMillis()
        // Cases: a call with neither flag while a refresh runs is dropped. An idle call within 15
        // s of the last start is dropped, so a call at 10 s is skipped and one at 16 s runs. force
        // or firstLoad cancel a running refresh and start again.
        val inFlight = refreshJob?.isActive == true
        if (inFlight && !force && !firstLoad) return
        if (!inFlight && !force && !firstLoad && now - lastRefresh < 15_000) return
        if (inFlight) refreshJob?.cancel()
        // Recorded when a refresh starts, not when it ends, so a slow request still counts toward
        // the 15 seconds.
        lastRefresh = now
        refreshJob = viewModelScope.launch {
            try {
                _state.update {
                    it.copy(
                        busy = firstLoad,
                        selected = it.selected ?: MmkvManager.getSelectServer(),
                    )
                }
                val me = BattonApi.me(token)
                applyMe(me, force)
            } catch (e: BattonApi.ApiError) {
                _state.update {
                    // An API error on the first load leaves the user on the login screen. Later
                    // errors keep the screen and only show the message.
                    it.copy(busy = false, screen = if (firstLoad) Screen.Login else it.screen,
                        message = e.message)
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                // Other failures, such as network errors, only clear busy and show nothing.
                _state.update { it.copy(busy = false) }
            }
        }
    }

    private suspend fun applyMe(me: BattonApi.Me, force: Boolean) {
        // A missing expiry is stored as 0.
        BattonStore.expireAt = me.expireAt ?: 0L
        if (!me.active) {
            BattonServers.clear()
            // Clearing the fingerprint makes the next active account sync its servers again.
            BattonStore.syncedFor = ""
            if (_state.value.running) LauncherManager.stopService(app)
        } else {
            // Подписку тянем заново при force, если с прошлой синхронизации прошло больше 30 минут,
            // если изменилось то, от чего зависят серверы (тариф/срок/устройства/ссылка), или серверов нет.
            val stale = System.currentTimeMillis() - BattonStore.lastSync > 1_800_000
            val count = BattonServers.rows().size
            val fingerprint = "${me.plan}|${me.expireAt}|${me.devicesLimit}|${me.subUrl.hashCode()}"
            val changed = fingerprint != BattonStore.syncedFor
            if (force || stale || changed || count == 0) {
                _state.update { it.copy(screen = Screen.Home, busy = true, me = me) }
                // The fingerprint is saved only when the sync returned at least one server, so an
                // empty or failed sync is retried on the next applyMe.
                if (BattonServers.sync(app, me) > 0) BattonStore.syncedFor = fingerprint
            }
        }
        val servers = BattonServers.rows()
        _state.update {
            it.copy(
                busy = false,
                screen = Screen.Home,
                me = me,
                servers = servers,
                selected = BattonServers.ensureSelected(servers),
            )
        }
        // После входа через туннель подключаемся сами, дав движку короткую паузу.
        if (connectAfterLogin) {
            connectAfterLogin = false
            if (me.active && servers.isNotEmpty() && !_state.value.running) {
                delay(800)
                connect()
            }
        }
    }

    fun activateTrial() {
        val token = BattonStore.token ?: return
        viewModelScope.launch {
            try {
                _state.update { it.copy(busy = true) }
                val me = BattonApi.trial(token)
                // force makes applyMe sync the servers right after the trial starts.
                applyMe(me, force = true)
            } catch (e: BattonApi.ApiError) {
                _state.update { it.copy(busy = false, message = e.message) }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(busy = false, message = "Не удалось включить пробный период. Попробуйте ещё раз.") }
            }
        }
    }

    /** Проверить наличие обновления. */
    private suspend fun checkUpdate() {
        val info = BattonApi.update()
        _state.update {
            // Предлагаем только версию новее 19 (по младшим разрядам versionCode).
            val show = info != null && (info.versionCode % 1000000) > 19
            it.copy(update = if (show) info else null)
        }
    }

    fun installUpdate() {
        val update = _state.value.update ?: return
        // A second call while a download or install is running is ignored.
        if (_state.value.updating != null) return
        viewModelScope.launch {
            try {
                _state.update { it.copy(updating = 0) }
                val apk = BattonUpdater.download(app, update) { p -> _state.update { s -> s.copy(updating = p) } }
                // -1 means the download is done and the install has been passed to the system. The
                // final result comes back through updateReceiver.
                _state.update { it.copy(updating = -1) }
                BattonUpdater.install(app, apk)
            } catch (e: BattonUpdater.Failed) {
                _state.update { it.copy(updating = null, message = e.message) }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(updating = null, message = "Не удалось обновить. Скачайте новую версию из бота.") }
            }
        }
    }

    /** Отложить: запоминаем версию, от которой отказались. */
    fun dismissUpdate() = _state.update { it.copy(updateDismissed = it.update?.versionCode ?: 0) }

    // --- серверы ---

    fun select(guid: String) {
        // The choice is saved before state is updated, and the tunnel restarts only if it is
        // running.
        MmkvManager.setSelectServer(guid)
        _state.update { it.copy(selected = guid) }
        // При смене сервера перезапускаем работающий туннель.
        if (_state.value.running) LauncherManager.restartService(app)
    }

    fun connect() {
        val s = _state.value
        if (s.selected == null) return toast("Выберите сервер.")
        // Ставим флаг сразу, не дожидаясь первого события службы
        _state.update {
            it.copy(connecting = true, message = null)
        }
        // Uses the snapshot taken above, already checked for null.
        LauncherManager.startService(app, s.selected)
    }

    fun disconnect() {
        // State is not changed here. running becomes false when the service sends code 12 or 41.
        LauncherManager.stopService(app)
    }

    fun openLink(url: String) {
        // Anything other than an https link is ignored without a message.
        if (url.startsWith("https://")) _open.value = url
    }

    private companion object {
        /**
         * Marker keys that record that each one-time default from init has been applied.
         */
        const val KEY_IPV6_DONE = "batton_ipv6_v1"
        const val KEY_SPEED_DONE = "batton_speed_v1"
    }
}
