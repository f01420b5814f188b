package com.belvetec.ang.helper

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object NotificationHelper {
    /** Создаёт (или обновляет) канал уведомлений. */
    fun ensureNotificationChannel(
        context: Context, id: String, nameRes: Int, importance: Int, configure: NotificationChannel.() -> Unit
    ) = context.getSystemService(NotificationManager::class.java).createNotificationChannel(
        NotificationChannel(id, context.getString(nameRes), importance).apply(configure))
}
