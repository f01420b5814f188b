/*
 * Keeps composable lambdas as fields of one object: five pass fixed Russian label text to Body,
 * and one takes a connecting flag and adds animated Cells only when that flag is true.
 */
package com.belvetec.ang.batton

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Object fields are initialized once, so every caller shares the same lambda instances.
 */
internal object ComposableSingletonsBattonScreens {
    internal val updateServersLabel: @Composable () -> Unit = {
        Body("Обновить серверы")
    }

    internal val supportLabel: @Composable () -> Unit = {
        Body("Поддержка")
    }

    internal val accountAndBindingLabel: @Composable () -> Unit = {
        Body("Аккаунт и привязка")
    }

    internal val vpnProtectionLabel: @Composable () -> Unit = {
        Body("Защита при обрыве VPN")
    }

    internal val logOutAccountLabel: @Composable () -> Unit = {
        Body("Выйти из аккаунта")
    }

    // Shows the cell animation below the button only while connecting.
    internal val connectingIndicator: @Composable (Boolean) -> Unit = { connecting ->
        Box(
            modifier = Modifier.padding(top = 20.dp).height(18.dp),
            contentAlignment = Alignment.Center
        ) {
            // The Box height and top padding apply either way, so the reserved space stays the
            // same when connecting turns false.
            if (connecting) {
                Cells(Modifier.width(200.dp), 12, animated = true)
            }
        }
    }
}
