package com.belvetec.ang.batton

import com.tencent.mmkv.MMKV
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals values with AES-GCM; the random key lives in its own private file, apart from the settings.
 */
internal object BattonVault {
    private const val PREFIX = "v1:"

    private fun key(): SecretKeySpec {
        val f = File(MMKV.context.filesDir, "batton.key")
        if (!f.exists()) f.writeBytes(ByteArray(32).also { SecureRandom().nextBytes(it) })
        return SecretKeySpec(f.readBytes(), "AES")
    }

    private fun cipher(mode: Int, spec: GCMParameterSpec) =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key(), spec) }

    fun isSealed(value: String): Boolean = value.startsWith(PREFIX)

    fun seal(plain: String): String {
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = cipher(Cipher.ENCRYPT_MODE, GCMParameterSpec(128, iv))
        return PREFIX + Base64.getEncoder().encodeToString(iv + c.doFinal(plain.toByteArray()))
    }

    /** Null when [sealed] can't be opened. */
    fun open(sealed: String): String? = runCatching {
        val b = Base64.getDecoder().decode(sealed.removePrefix(PREFIX))
        String(cipher(Cipher.DECRYPT_MODE, GCMParameterSpec(128, b, 0, 12)).doFinal(b, 12, b.size - 12))
    }.getOrNull()
}
