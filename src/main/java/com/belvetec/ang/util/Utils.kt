package com.belvetec.ang.util

import androidx.core.content.ContextCompat

object Utils {
    /** Приёмники слушают только своё приложение (уведомление шлёт от его имени). */
    fun receiverFlags(): Int = ContextCompat.RECEIVER_NOT_EXPORTED
}
