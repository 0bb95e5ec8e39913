package app.dalnevia.tv

import android.app.ActivityManager
import android.content.Context
import org.json.JSONObject

class Checks {
    /**
     * Samples free system memory and this app's resident size in MB; the first successful read is
     * the baseline.
     */
    class Memory(private val checks: Checks) {
        val info = ActivityManager.MemoryInfo()
        val statm = ByteArray(96)
        var first = -1L
        var lowest = Long.MAX_VALUE
        var app0 = 0L
        var peak = 0L
        var last = 0L
        var low = false

        init { read() }

        fun read() {
            try {
                val manager = checks.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                manager.getMemoryInfo(info)
                // Bytes to MB, e.g. 3221225472 shr 20 = 3072.
                last = info.availMem shr 20
                low = low or info.lowMemory
            } catch (e: RuntimeException) {
                // A failed read changes nothing, so first stays -1 until one succeeds.
                return
            }
            val rss = Recent.rssMb(statm).toLong()
            if (first < 0) {
                first = last
                app0 = rss
            }
            lowest = lowest.coerceAtMost(last)
            peak = peak.coerceAtLeast(rss)
        }

        fun said(): JSONObject = Checks.of(
            "freeMb", first,
            "lowestMb", if (first < 0) -1L else lowest,
            "afterMb", last,
            "appMb", app0,
            "appPeakMb", peak,
            "low", low,
        )
    }
}
