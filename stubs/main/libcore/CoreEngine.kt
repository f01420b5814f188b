// Stand-in for the native proxy engine (no registry serves it).
package libcore

import org.json.JSONObject
import java.io.FileDescriptor
import java.io.FileInputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/** Движок: запуск по JSON-конфигу и счётчики трафика по outbound-тегам. */
object CoreEngine {
    @Volatile
    var isRunning = false
        private set
    private val counters = ConcurrentHashMap<String, Long>()

    /** Байты, прочитанные из tun, идут в счётчик proxy/uplink. */
    fun start(configJson: String, tun: FileDescriptor) {
        val out = JSONObject(configJson).getJSONArray("outbounds")
        if ((0 until out.length()).none { out.getJSONObject(it).optString("tag") == "proxy" })
            error("config has no proxy outbound")
        isRunning = true
        thread(isDaemon = true) {
            val input = FileInputStream(tun)
            val buf = ByteArray(16384)
            runCatching {
                while (isRunning) {
                    val n = input.read(buf)
                    if (n > 0) counters.merge("proxy/uplink", n.toLong(), Long::plus) else Thread.sleep(200)
                }
            }
        }
    }

    fun stop() {
        isRunning = false
        counters.clear()
    }

    /** Байты с прошлого запроса. */
    fun queryStats(tag: String, direction: String): Long = counters.remove("$tag/$direction") ?: 0L
}
