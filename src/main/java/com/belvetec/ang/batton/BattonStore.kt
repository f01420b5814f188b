package com.belvetec.ang.batton

import android.content.Context
import android.provider.Settings
import com.belvetec.ang.handler.MmkvManager
import java.util.UUID

/**
 * Settings persistence for the Batton flow in MMKV.
 *
 * The account token is not stored here in plaintext — see [token] / [BattonVault].
 */
internal object BattonStore {

    /**
     * The account token. Read back as plaintext, but persisted sealed via [BattonVault].
     */
    var token: String?
        get() {
            // Empty counts as absent, matching how the setter clears the token.
            val raw = MmkvManager.decodeSettingsString(K_TOKEN)?.ifEmpty { null } ?: return null
            // A stored plaintext value is sealed and re-persisted on read.
            if (!BattonVault.isSealed(raw)) {
                token = raw
                return raw
            }
            return BattonVault.open(raw)
        }
        set(v) {
            // A null token is stored as an empty string, which the getter reads back as null, so
            // clearing never leaves a sealed value behind.
            MmkvManager.encodeSettings(K_TOKEN, v?.let(BattonVault::seal).orEmpty())
        }

    /** Fingerprint of the config last synced; empty if none. */
    var syncedFor: String
        get() = MmkvManager.decodeSettingsString("batton_synced_for").orEmpty()
        set(v) { MmkvManager.encodeSettings("batton_synced_for", v) }

    /** Expiry time of the current paid access as reported by the server; 0 = none. */
    var expireAt: Long
        get() = MmkvManager.decodeSettingsLong("batton_expire_at", 0L)
        set(v) { MmkvManager.encodeSettings("batton_expire_at", v) }

    /** Time of the last successful sync; 0 = never synced. */
    var lastSync: Long
        get() = MmkvManager.decodeSettingsLong(K_SYNC, 0L)
        set(v) { MmkvManager.encodeSettings(K_SYNC, v) }

    /**
     * Device identity. Created once and then reused: [Settings.Secure.ANDROID_ID] if
     * available and not blank, otherwise a random UUID without dashes.
     */
    fun hwid(context: Context): String {
        // An empty stored value is ignored, so a cleared id is regenerated.
        MmkvManager.decodeSettingsString("batton_hwid")?.ifEmpty { null }?.let { return it }
        val fresh = Settings.Secure
            .getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().replace("-", "")
        // Persisting here keeps the identity stable; without it the UUID fallback would yield a
        // new value on every call.
        MmkvManager.encodeSettings("batton_hwid", fresh)
        return fresh
    }

    private const val K_TOKEN = "batton_token"
    private const val K_SYNC = "batton_last_sync"
}
