package com.belvetec.ang.batton

/**
 * Форматирование строк уведомления: название сервера в очищенном виде,
 * сколько подключены, остаток до конца подписки.
 */
object BattonNotice {
    data class Info(val title: String, val line2: String, val line3: String)

    /** «2 ч 25 мин» — длительность в часах и минутах. */
    fun elapsed(ms: Long): String {
        // Negative input is clamped to 0 minutes. Example: 8_700_000 ms is 145 min, giving "2 ч 25
        // мин" with minutes zero-padded.
        val m = (ms / 60000).coerceAtLeast(0)
        if (m < 60) return "$m мин"
        return "${m / 60} ч ${"%02d".format(m % 60)} мин"
    }

    fun daysLeft(expireAtSec: Long, nowMs: Long = System.currentTimeMillis()): String {
        // A non-positive expiry means there is nothing to show, so the result is an empty string.
        if (expireAtSec <= 0) return ""
        val msLeft = expireAtSec * 1000L - nowMs
        if (msLeft <= 0) return "подписка закончилась"
        // Integer division rounds down, so 1.9 days left gives "ещё 1 дн." and anything under 24 h
        // gives "последний день".
        val d = msLeft / 86_400_000L
        return if (d < 1) "последний день" else "ещё $d дн."
    }

    /** Скорость из байт/сек. */
    fun speed(bytesPerSec: Double): String {
        val b = bytesPerSec.coerceAtLeast(0.0)
        return when {
            // The decimal point is forced to a comma whatever the locale. Example: 1_572_864 B/s
            // gives "1,5 МБ/с".
            b >= 1024 * 1024 -> "${"%.1f".format(b / 1024 / 1024).replace('.', ',')} МБ/с"
            b >= 1024 -> "${(b / 1024).toLong()} КБ/с"
            else -> "${b.toLong()} Б/с"
        }
    }

    /**
     * Эмодзи (кроме флагов) заменяются пробелами, флаги в начале
     * склеиваются, целиком заглавные слова длиннее трёх символов
     * переводятся в Title Case, остальные слова соединяются через « · ».
     */
    fun cleanName(name: String): String {
        val cleaned = StringBuilder()
        var i = 0
        while (i < name.length) {
            val cp = name.codePointAt(i)
            // Flag code points fall inside 0x1F000..0x1FAFF, so they are tested first to keep
            // them.
            if (cp in 0x1F1E6..0x1F1FF || !(cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF ||
                    cp in 0x2B00..0x2BFF || cp == 0xFE0F || cp == 0x200D || cp in 0x2190..0x21FF)
            ) {
                cleaned.appendCodePoint(cp)
            } else {
                cleaned.append(' ')
            }
            i += Character.charCount(cp)
        }
        val words = cleaned.toString().split(Regex("\\s+")).filter { it.isNotBlank() }.map { w ->
            if (w.length > 3 && w == w.uppercase() && w.any { it.isLetter() })
                w.lowercase().replaceFirstChar { it.uppercase() }
            else w
        }
        val head = words.takeWhile { it.codePointAt(0) in 0x1F1E6..0x1F1FF }
        val tail = words.drop(head.size)
        val prefix = head.joinToString("") +
            (if (head.isEmpty() || tail.isEmpty()) "" else " ")
        val rest = tail.joinToString(" · ")
        // If stripping leaves nothing, the trimmed original name is returned.
        return (prefix + rest).ifBlank { name.trim() }
    }
}
