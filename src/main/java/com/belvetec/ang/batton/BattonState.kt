package com.belvetec.ang.batton

/**
 * Immutable UI state for the whole embedded-config flow; the current screen kind
 * lives inside as [screen].
 */
data class BattonState(
    val screen: Screen = Screen.Loading,
    val waitingForTelegram: Boolean = false,
    val emailStep: Int = 0,
    val email: String = "",
    val busy: Boolean = false,
    val message: String? = null,
    val me: BattonApi.Me? = null,
    val servers: List<BattonServers.Row> = emptyList(),
    val selected: String? = null,
    val running: Boolean = false,
    /** True while a connection attempt is in progress. */
    val connecting: Boolean = false,
    val update: BattonApi.UpdateInfo? = null,
    val updateDismissed: Int = 0,
    val updating: Int? = null,
)
