package com.belvetec.ang.contracts

import android.app.Service
import java.io.FileDescriptor

/** Служба, в которой работает ядро. */
interface ServiceControl {
    fun getService(): Service

    /** Поднимает VPN-интерфейс; исключение — с причиной для экрана. */
    fun startService(): FileDescriptor

    fun stopService()
}
