package com.belvetec.ang.core

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.service.BattonVpnService

/** Запуск и остановка VPN-службы. */
object LauncherManager {
    fun startService(context: Context, guid: String) {
        ContextCompat.startForegroundService(context,
            Intent(context, BattonVpnService::class.java).putExtra("guid", guid))
    }

    fun stopService(context: Context) = MessageHelper.sendMsg2Service(context, 4, "")

    fun restartService(context: Context) = MessageHelper.sendMsg2Service(context, 5, "")
}
