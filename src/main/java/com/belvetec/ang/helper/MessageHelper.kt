package com.belvetec.ang.helper

import android.content.Context
import android.content.Intent

/** Сообщения между экраном и ядром: extras "key" (код) и "content". */
object MessageHelper {
    fun sendMsg2Service(context: Context, what: Int, content: String) =
        send(context, "app.battonvpn.vpn.action.service", what, content)

    fun sendMsg2UI(context: Context, what: Int, content: String) =
        send(context, "app.battonvpn.vpn.action.activity", what, content)

    private fun send(context: Context, action: String, what: Int, content: String) =
        context.sendBroadcast(Intent(action).setPackage("app.battonvpn.vpn")
            .putExtra("key", what).putExtra("content", content))
}
