package com.belvetec.ang.service

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import com.belvetec.ang.R
import com.belvetec.ang.contracts.ServiceControl
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.util.Utils
import com.tencent.mmkv.MMKV
import java.io.FileDescriptor
import java.net.InetAddress
import java.lang.ref.SoftReference

/** VPN-служба: держит интерфейс и ядро, пока VPN включён. */
class BattonVpnService : VpnService(), ServiceControl {
    private var tun: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        CoreServiceManager.serviceControl = SoftReference(this)
        ContextCompat.registerReceiver(this, CoreServiceManager.receiver,
            IntentFilter("app.battonvpn.vpn.action.service"), Utils.receiverFlags())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManager.ensureForeground()
        CoreServiceManager.startCore(intent?.getStringExtra("guid") ?: MmkvManager.getSelectServer())
        return START_STICKY
    }

    override fun onRevoke() = CoreServiceManager.stopCore()

    override fun onDestroy() {
        if (CoreServiceManager.isRunning()) CoreServiceManager.stopCore()
        unregisterReceiver(CoreServiceManager.receiver)
        CoreServiceManager.serviceControl = null
        super.onDestroy()
    }

    override fun getService(): Service = this

    override fun startService(): FileDescriptor {
        if (prepare(this) != null) error("Нет разрешения на VPN. Подключитесь ещё раз и разрешите его.")
        tun?.close()
        val fd = Builder().setSession(getString(R.string.app_name))
            .addAddress(InetAddress.getByName("172.19.0.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .apply {
                if (MmkvManager.decodeSettingsBool("pref_ipv6_enabled"))
                    addAddress(InetAddress.getByName("fd19::1"), 126).addRoute(InetAddress.getByName("::"), 0)
            }
            .establish() ?: error("Не удалось создать VPN-подключение.")
        tun = fd
        return fd.fileDescriptor
    }

    override fun stopService() {
        tun?.close()
        tun = null
        stopSelf()
    }
}
