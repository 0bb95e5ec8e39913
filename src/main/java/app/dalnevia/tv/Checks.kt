/*
 * Runs the quick check: a fixed order of steps, each on its own daemon thread under a 30 s cap,
 * with every result gathered into one JSONObject and later written out as plain text by text. The
 * constructor keeps the requested steps in ORDER, always with base first. work runs each step
 * through CheckStep, which calls back into base, network and ask. ask publishes asking and a fresh
 * latch, tells the page, and returns answer once the latch opens or the cap passes. stopped is
 * read inside every long loop, and put locks each JSONObject so that step threads and readers
 * don't interleave.
 */
package app.dalnevia.tv

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.regex.Pattern
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.math.roundToLong

/**
 * One quick check: the steps asked for (base always first), their results, and the
 * readings behind them. [text] writes a finished report out as plain lines.
 */
class Checks(
    @JvmField val app: Context,
    @JvmField val host: CatalogClient,
    @JvmField val run: Int,
    selected: JSONArray?
) {
    /**
     * ask clears answer before each request and returns it after the wait, whether the latch
     * opened or the cap passed.
     */
    @JvmField @Volatile var answer: JSONObject? = null
    /**
     * A new latch for each ask; the wait ends early only when it is counted down.
     */
    @JvmField @Volatile var answered: CountDownLatch? = null
    /**
     * The step whose page answer is awaited, cleared when ask returns normally.
     */
    @JvmField @Volatile var asking: String? = null
    /**
     * The FutureTask of the step now running, null between steps.
     */
    @JvmField @Volatile var running: FutureTask<*>? = null
    /** Set to stop the network probe between hosts and reads. */
    @JvmField @Volatile var stopped = false
    /**
     * base first, then the chosen steps in ORDER.
     */
    @JvmField val steps = ArrayList<String>()
    /**
     * One object per step that ran, keyed by step name, holding its readings plus state and ms.
     */
    @JvmField val results = JSONObject()
    /**
     * Uptime in ms when the check was created.
     */
    @JvmField val started = SystemClock.uptimeMillis()

    /**
     * Unknown or repeated names in selected are ignored, and their order doesn't matter:
     * ["network","speed","x"] gives base, speed, network.
     */
    init {
        val list = ArrayList<String>()
        selected?.let { chosen -> for (i in 0 until chosen.length()) list.add(chosen.optString(i)) }
        ORDER.toList().forEach { step -> if (step == "base" || list.contains(step)) steps.add(step) }
    }

    /**
     * Asks the page for a step and waits up to [capMs], running [keep] about every half
     * second meanwhile. Throws [TimeoutException] when no answer came in time.
     */
    @Throws(InterruptedException::class, TimeoutException::class)
    fun ask(step: String, capMs: Long, keep: Runnable): JSONObject {
        // These are set before tell, so they are in place by the time the page is told.
        answer = null
        val attempt = CountDownLatch(1)
        answered = attempt
        asking = step
        tell(step, 0, "page")
        var waitFor = capMs
        val deadline = SystemClock.uptimeMillis() + capMs
        try {
            // Each wait lasts at most 500 ms, and the time left is recomputed from the deadline,
            // so the time keep takes counts against the limit. With capMs 1200 the waits are 500,
            // 500 and 200 ms.
            while (waitFor > 0 && !attempt.await(minOf(waitFor, 500), TimeUnit.MILLISECONDS)) {
                keep.run()
                waitFor = deadline - SystemClock.uptimeMillis()
            }
        } catch (stopping: InterruptedException) {
            // An interrupt is swallowed when an answer has already arrived; otherwise it
            // propagates to the caller.
            if (answer == null) throw stopping
        }
        asking = null
        // With no answer by the deadline, asking is cleared and TimeoutException is thrown.
        return answer ?: throw TimeoutException()
    }

    /** Reads the device, memory, storage, temperature, network and app versions into [out]. */
    fun base(out: JSONObject) {
        put(out, "device", "${Build.MANUFACTURER} ${Build.MODEL}")
        put(out, "android", Build.VERSION.RELEASE)
        put(out, "sdk", Build.VERSION.SDK_INT)
        // Each entry from Qr.about is copied under its key as given.
        for ((key, value) in Qr.about(app)) put(out, key as String?, value)
        try {
            val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memory = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memory)
            // Shifting right by 20 turns bytes into whole mebibytes, dropping the remainder: 3 221
            // 225 472 bytes gives 3072.
            put(out, "memory", of(
                "totalMb", memory.totalMem shr 20, "freeMb", memory.availMem shr 20,
                "thresholdMb", memory.threshold shr 20, "low", memory.lowMemory,
                "lowRam", activityManager.isLowRamDevice
            ))
        } catch (_: RuntimeException) {
            // left out when the service refuses
        }
        try {
            // Measures the partition that holds the app's files directory.
            val storage = StatFs(app.filesDir.path)
            put(out, "storage", of("freeMb", storage.availableBytes shr 20, "totalMb", storage.totalBytes shr 20))
        } catch (_: RuntimeException) {
            // left out when the partition can't be read
        }
        // elapsedRealtime includes deep sleep, so this is whole minutes since boot.
        put(out, "uptimeMin", SystemClock.elapsedRealtime() / 60_000)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                put(out, "thermal", (app.getSystemService(Context.POWER_SERVICE) as PowerManager).currentThermalStatus)
            } catch (_: RuntimeException) {
                // left out when the device doesn't answer
            }
        }
        // net starts as type none, so a device with no active network still reports a network
        // object.
        val net = of("type", "none")
        try {
            val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val active = connectivity?.let { it.getNetworkCapabilities(it.activeNetwork) }
            if (active != null) {
                // Wired wins over Wi-Fi, and Wi-Fi over mobile, when a network reports more than
                // one transport; any other transport reports other.
                put(net, "type", when {
                    active.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "wired"
                    active.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    active.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                    else -> "other"
                })
                val down = active.linkDownstreamBandwidthKbps
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && down != 1_048_576) {
                    put(net, "downKbps", down)
                    put(net, "upKbps", active.linkUpstreamBandwidthKbps)
                }
                put(net, "vpn", active.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                put(net, "validated", active.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                // connectivity can't be null here, because active was obtained from it.
                put(net, "metered", connectivity!!.isActiveNetworkMetered)
                // The signal level is recorded only on Android 10 and later, and only when the
                // platform actually reports one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && active.signalStrength != NetworkCapabilities.SIGNAL_STRENGTH_UNSPECIFIED) {
                    put(net, "signal", active.signalStrength)
                }
                // Adds Wi-Fi details into the same net object; a signal already set above takes
                // precedence over the RSSI.
                if (active.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) wifi(net, active)
            }
        } catch (_: RuntimeException) {
            // what the service won't tell stays missing
        }
        put(out, "network", net)
        put(out, "about", Telemetry.of(
            "DALNEVIA", "2.8.6 (59)", "control", Control.serial(), "fixes",
            WebFix.inUse.orEmpty().take(12), "tier", BrewData.get()
        ))
        // Sister apps answer "not here" when they aren't installed.
        val family = JSONObject()
        Updater.SELF
        for (other in arrayOf("app.dalnevia.tube", "app.dalnevia.sports")) {
            try {
                // A RuntimeException from the package manager is reported the same way as an app
                // that isn't installed.
                put(family, other, app.packageManager.getPackageInfo(other, 0).versionName)
            } catch (_: PackageManager.NameNotFoundException) {
                put(family, other, "not here")
            } catch (_: RuntimeException) {
                put(family, other, "not here")
            }
        }
        put(out, "family", family)
    }

    /**
     * Probes each host in turn (name lookup, connect, TLS handshake, first byte of a
     * HEAD answer), then times small requests and a bounded read.
     */
    fun network(out: JSONObject) {
        // The hosts array is put into out before any probing, and rows are appended under out's
        // lock, so a reader sees each row as it finishes.
        val report = JSONArray()
        put(out, "hosts", report)
        // All probes share an 8 s budget. A host starts only with at least 300 ms left, and each
        // stage waits at most 2.5 s: with 5 s left the cap is 2500 ms, with 1 s left it is 1000
        // ms.
        val deadline = SystemClock.uptimeMillis() + 8_000
        // chosen starts with the host's own entries and the rest are appended after them, so an
        // index below own marks one of those rows.
        val own = host.ours().size
        val chosen = host.ours()
        chosen.add("connectivitycheck.gstatic.com")
        for (pair in arrayOf(
            arrayOf("cinemeta", "https://v3-cinemeta.strem.io/"),
            arrayOf("torrentio", "https://torrentio.strem.fun/"),
            arrayOf("imdb", "https://graphql.imdb.com/"),
            arrayOf("artwork", "https://images.metahub.space/")
        )) {
            // Each named endpoint is resolved through SourceRequestPolicy and its host is added
            // once; a URL with no host is skipped.
            Uri.parse(SourceRequestPolicy.endpoint(pair[0], pair[1])).host?.let {
                if (it !in chosen) chosen.add(it)
            }
        }
        var answered = 0
        for ((sent, name) in chosen.withIndex()) {
            val left = deadline - SystemClock.uptimeMillis()
            if (stopped || left < 300) break
            val capMs = minOf(left, 2_500)
            // An entry may carry a port after a colon, so name:8443 connects to 8443; without one,
            // port 443 is used.
            val colon = name.indexOf(':')
            val host = if (colon < 0) name else name.substring(0, colon)
            val port = if (colon < 0) 443 else name.substring(colon + 1).toInt()
            val row = of("host", host)
            // The stage a failure is reported at.
            var stage = "name"
            try {
                Socket().use { plain ->
                    var began = System.nanoTime()
                    // The lookup runs on its own thread so the cap also bounds DNS, which has no
                    // timeout of its own.
                    val address = lookUp(capMs, host)
                    row.put("name", (System.nanoTime() - began) / 1_000_000)
                    stage = "connect"
                    began = System.nanoTime()
                    plain.connect(InetSocketAddress(address, port), capMs.toInt())
                    row.put("connect", (System.nanoTime() - began) / 1_000_000)
                    // The read timeout also covers the handshake and the reads on the TLS socket
                    // layered over this one.
                    plain.soTimeout = capMs.toInt()
                    stage = "tls"
                    val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                        .createSocket(plain, host, port, true) as SSLSocket
                    val parameters = tls.sslParameters
                    parameters.serverNames = listOf(SNIHostName(host))
                    tls.sslParameters = parameters
                    tls.use {
                        began = System.nanoTime()
                        tls.startHandshake()
                        row.put("tls", (System.nanoTime() - began) / 1_000_000)
                        val certificates = tls.session.peerCertificates
                        if (certificates.isNotEmpty()) {
                            val first = certificates[0]
                            // Only the leaf certificate's issuer is examined.
                            if (first is X509Certificate) signedBy(first.issuerX500Principal.name, row)
                        }
                        stage = "answer"
                        began = System.nanoTime()
                        val output = tls.outputStream
                        // HEAD with Connection: close asks only for headers, and the server closes
                        // the connection after answering.
                        output.write("HEAD / HTTP/1.1\r\nHost: $host\r\nConnection: close\r\n\r\n"
                            .toByteArray(StandardCharsets.US_ASCII))
                        output.flush()
                        val input = tls.inputStream
                        val head = ByteArray(12)
                        var got = 0
                        // Reads until exactly 12 bytes arrive, which is enough for a status line
                        // such as HTTP/1.1 200; firstByte is timed at the first successful read.
                        while (got < 12) {
                            val count = input.read(head, got, 12 - got)
                            if (count <= 0) break
                            if (got == 0) row.put("firstByte", (System.nanoTime() - began) / 1_000_000)
                            got += count
                        }
                        val status = String(head, 0, got, StandardCharsets.US_ASCII)
                        // The code is the text from index 9, so HTTP/1.1 301 gives 301. A shorter
                        // answer leaves status out, and a non-numeric code throws into the catch
                        // and fails at the answer stage.
                        if (status.startsWith("HTTP/") && got == 12) {
                            row.put("status", status.substring(9).trim().toInt())
                        }
                    }
                }
            } catch (why: Exception) {
                // The row keeps the timings taken before the failure and adds the stage and the
                // exception's class name.
                put(row, "failed", stage)
                put(row, "why", kind(why))
                // A handshake that failed is tried again only to read who signed the certificate.
                if (stage == "tls") {
                    // A null message becomes the text null, which matches none of the patterns.
                    if (NOT_TLS.matcher(why.message.toString()).find()) put(row, "notTls", true)
                    // A one-slot array lets the trust manager below hand the issuer back out.
                    val chain = arrayOfNulls<String>(1)
                    val reader = object : X509TrustManager {
                        override fun checkClientTrusted(certs: Array<out X509Certificate>?, authType: String?) {}

                        override fun checkServerTrusted(certs: Array<out X509Certificate>?, authType: String?) {
                            if (certs != null && certs.isNotEmpty()) chain[0] = certs[0].issuerX500Principal.name
                            // Only the issuer is wanted; the connection itself is never trusted.
                            throw CertificateException("issuer read")
                        }

                        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
                    }
                    try {
                        Socket().use { under ->
                            under.connect(InetSocketAddress(lookUp(capMs, host), port), capMs.toInt())
                            under.soTimeout = capMs.toInt()
                            val context = SSLContext.getInstance("TLS")
                            context.init(null, arrayOf<TrustManager>(reader), null)
                            val tls = context.socketFactory.createSocket(under, host, port, true) as SSLSocket
                            val parameters = tls.sslParameters
                            parameters.serverNames = listOf(SNIHostName(host))
                            tls.sslParameters = parameters
                            tls.startHandshake()
                        }
                    } catch (_: Exception) {
                        // only the issuer read before the failure matters
                    }
                    // Rows are marked with an issuer only when the second handshake got as far as
                    // showing a certificate.
                    chain[0]?.let { signedBy(it, row) }
                }
            }
            // A failure that came with a stop drops its row and ends the probing; a row that
            // finished before the stop is kept.
            if (stopped && row.has("failed")) break
            if (sent < own) put(row, "own", true)
            synchronized(out) { report.put(row) }
            // answered counts hosts that sent at least one byte back.
            if (row.has("firstByte")) answered++
        }
        // The timed requests need at least one host to have answered.
        if (answered == 0 || stopped) return
        // Then up to ten small requests, each timed end to end.
        val small = IntArray(10)
        var trials = 0
        var lost = 0
        val budget = SystemClock.uptimeMillis() + 3_000
        val scratch = ByteArray(1024)
        for (i in small.indices) {
            if (stopped || SystemClock.uptimeMillis() >= budget) break
            val began = System.nanoTime()
            try {
                // Uses the second address from Updater.addresses, or the only one when there is
                // just one: 3 addresses give index 1, 1 address gives index 0.
                val base = Updater.addresses(host.context as MainActivity).let { it[minOf(1, it.size - 1)] }
                val connection = URL("${base}control.serial").openConnection() as HttpURLConnection
                connection.connectTimeout = 2_000
                connection.readTimeout = 2_000
                // The body is drained in full, so each time covers the whole answer.
                connection.inputStream.use { while (it.read(scratch) > 0) Unit }
                small[trials++] = ((System.nanoTime() - began) / 1_000_000).toInt()
            } catch (_: IOException) {
                lost++
            }
        }
        // Only the filled part is sorted, and the median takes the upper middle: times of 40, 55,
        // 60 and 90 ms give 60. With no trials, the median, best and worst are all 0.
        small.sort(0, trials)
        put(out, "small", of(
            "n", trials, "failed", lost, "median", if (trials == 0) 0 else small[trials / 2],
            "best", if (trials == 0) 0 else small[0], "worst", if (trials == 0) 0 else small[trials - 1]
        ))
        // Then a timed read of up to 64 MB, skipped on a metered connection.
        val metered = try {
            (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)
                ?.isActiveNetworkMetered == true
        } catch (_: RuntimeException) {
            false
        }
        // On a data plan the 64 MB read is skipped and noRead is marked.
        if (metered) {
            put(out, "noRead", true)
            return
        }
        if (stopped) return
        // The read may run for at most 6 s in all, across every range request.
        val readBudget = SystemClock.uptimeMillis() + 6_000
        // The rate of every quarter second read, so ramp-up and steadiness can be told afterwards.
        val quarters = ArrayList<Double>()
        var total = 0L
        var bytes = 0L
        var nanos = 0L
        var quarterNanos = 0L
        var quarterBytes = 0L
        val read = ByteArray(65536)
        var broke: IOException? = null
        // Each pass opens a new range request after the previous connection ended early; the loop
        // ends at the cap, at the time limit, on a stop, or once the rate has settled.
        while (total < capBytes && SystemClock.uptimeMillis() < readBudget && !stopped && !readSettled(quarters)) {
            try {
                val base = Updater.addresses(host.context as MainActivity).let { it[minOf(1, it.size - 1)] }
                val connection = URL("${base}DALNEVIA.apk").openConnection() as HttpURLConnection
                connection.connectTimeout = 2_000
                connection.readTimeout = 2_000
                // Requests the bytes still allowed under the cap, counted again from the file's
                // start: after 10 MB, bytes 0 to 56 623 103 (54 MB less one) are asked for.
                connection.setRequestProperty("Range", "bytes=0-${capBytes - 1 - total}")
                // Identity encoding keeps the counted bytes equal to the bytes received, not a
                // compressed stream.
                connection.setRequestProperty("Accept-Encoding", "identity")
                try {
                    connection.inputStream.use { stream ->
                        var quarter = 0L
                        while (total < capBytes && SystemClock.uptimeMillis() < readBudget && !stopped) {
                            val took = stream.read(read)
                            if (took <= 0) break
                            val at = System.nanoTime()
                            if (quarter != 0L) {
                                nanos += at - quarter
                                bytes += took
                                quarterNanos += at - quarter
                                quarterBytes += took
                                // A slice closes once it spans 250 ms and its rate is stored in
                                // kbit/s: 1 000 000 bytes over 250 000 000 ns gives 32 000.
                                if (quarterNanos >= 250_000_000) {
                                    quarters.add(quarterBytes * 8_000_000.0 / quarterNanos)
                                    val steady = readSettled(quarters)
                                    quarterNanos = 0
                                    quarterBytes = 0
                                    if (steady) break
                                }
                            }
                            total += took
                            quarter = at
                        }
                    }
                } catch (failed: IOException) {
                    connection.disconnect()
                    throw failed
                } finally {
                    // The connection is kept for the next range unless the read is over.
                    if (total >= capBytes || SystemClock.uptimeMillis() >= readBudget || readSettled(quarters)) {
                        connection.disconnect()
                    }
                }
            } catch (error: IOException) {
                // Any IOException ends the whole read and is kept for the report.
                broke = error
                break
            }
        }
        broke?.let { stop ->
            if (stop is SocketTimeoutException && quarters.size >= 4) put(out, "bigPaused", true)
            else put(out, "bigFailed", kind(stop))
        }
        // The quoted rate is the median over the settled slices; the whole run's average is kept beside it.
        val ms = if (nanos == 0L) 0L else maxOf(1L, nanos / 1_000_000)
        // Bits per ms equals kbit/s: 4 000 000 bytes in 1000 ms gives 32 000.
        val averageKbps = if (ms == 0L) 0L else bytes * 8 / ms
        // Slices before the ramp end are left out of the quoted rate.
        val steadyStart = readRampEnd(quarters)
        val settled = quarters.subList(steadyStart, quarters.size)
        // With fewer than 2 settled slices the average is quoted. Otherwise the median is used,
        // and an even count averages the two middle values: 10, 20, 30 and 40 give 25.
        val steadyKbps = if (settled.size < 2) averageKbps else
            settled.sorted()
                .let { kept -> kept[kept.size / 2].let { if (kept.size % 2 == 1) it else (it + kept[kept.size / 2 - 1]) / 2 }.roundToLong() }
        // rampMs is 250 ms for each slice left out as ramp-up.
        put(out, "big", of("bytes", total, "ms", ms, "kbps", steadyKbps,
            "avgKbps", averageKbps, "rampMs", (quarters.size - settled.size) * 250L,
            "steady", readSteady(settled), "slices", quarters.size))
    }

    /** Reports a step's state to the page as a checkStep event. */
    fun tell(step: String?, ms: Long, state: String) {
        (host.credentials as Bridge).emit(of("run", run, "step", step, "state", state, "ms", ms), "checkStep")
    }

    /** Wi-Fi band, link speeds, standard and signal, where the device tells them. */
    fun wifi(out: JSONObject, active: NetworkCapabilities) {
        try {
            // On Android 12 and later the network's own transport info is tried first; otherwise,
            // or when it is absent, WifiManager's connectionInfo is used.
            var info: WifiInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                active.transportInfo as? WifiInfo else null
            if (info == null) info = (app.applicationContext.getSystemService(Context.WIFI_SERVICE)
                as WifiManager?)?.connectionInfo
            val wifi = info ?: return
            wifi.frequency.takeIf { it > 0 }?.let {
                put(out, "wifiMhz", it)
                // Bands follow the frequency in MHz: 2437 gives 2.4, 5180 gives 5, 6115 gives 6,
                // and anything from 7200 up gives 60.
                put(out, "wifiBand", when {
                    it < 3000 -> "2.4"
                    it < 5925 -> "5"
                    it < 7200 -> "6"
                    else -> "60"
                })
            }
            if (wifi.linkSpeed > 0) put(out, "wifiLinkMbps", wifi.linkSpeed)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (wifi.rxLinkSpeedMbps > 0) put(out, "wifiRxMbps", wifi.rxLinkSpeedMbps)
                if (wifi.txLinkSpeedMbps > 0) put(out, "wifiTxMbps", wifi.txLinkSpeedMbps)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && wifi.wifiStandard > 0)
                put(out, "wifiStandard", wifi.wifiStandard)
            // RSSI is used only when no signal was set already and the value lies strictly between
            // -127 and 0 dBm.
            if (!out.has("signal") && wifi.rssi < 0 && wifi.rssi > -127) put(out, "signal", wifi.rssi)
        } catch (_: RuntimeException) {
            // what the device hides is not reported
        }
    }

    /**
     * Runs each chosen step in turn on its own thread, telling the page each step's state, until
     * all are done or a stop was asked for. A step that outlasts [stepMs] is cancelled as ran out.
     */
    fun work() {
        for (step in steps) {
            if (stopped) break
            val part = JSONObject()
            put(results, step, part)
            val start = SystemClock.uptimeMillis()
            // The step gets the same start time that ms is measured from, so its deadline matches
            // the cap used here.
            val task = FutureTask(CheckStep(this, step, part, start, stepMs))
            running = task
            tell(step, 0, "running")
            val worker = Thread(task, "dalnevia-check-step")
            // As a daemon, a step thread left running after a cancel doesn't keep the process
            // alive.
            worker.isDaemon = true
            worker.start()
            val state = try {
                task.get(stepMs, TimeUnit.MILLISECONDS)
                // A step that completes after a stop was asked is still reported as stopped.
                if (stopped) "stopped" else "done"
            } catch (_: TimeoutException) {
                // cancel(true) interrupts the step's thread, and the step is marked ranOut.
                task.cancel(true)
                put(part, "ranOut", true)
                "stopped"
            } catch (_: CancellationException) {
                "stopped"
            } catch (_: InterruptedException) {
                // An interrupt of the calling thread also cancels the step.
                task.cancel(true)
                "stopped"
            } catch (failed: ExecutionException) {
                // The step threw; kind reports the class name of the cause.
                put(part, "error", kind(failed))
                "failed"
            }
            running = null
            // state and ms are recorded and told to the page for every step, whatever the outcome.
            val ms = SystemClock.uptimeMillis() - start
            put(part, "state", state)
            put(part, "ms", ms)
            tell(step, ms, state)
        }
    }

    /**
     * Tracks free system memory and this app's resident size across a page test. The first
     * successful read is the baseline, and later reads lower lowest, raise peak and update last.
     */
    class Memory(private val checks: Checks) {
        val info = ActivityManager.MemoryInfo()
        val statm = ByteArray(96)
        /**
         * -1 until a read succeeds.
         */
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
                last = info.availMem shr 20
                // low stays true once any read has seen low memory.
                low = low or info.lowMemory
            } catch (e: RuntimeException) {
                // A failing service skips the whole read, the resident size included, so first
                // stays -1 until a read succeeds.
                return
            }
            val rss = Recent.rssMb(statm).toLong()
            if (first < 0) {
                first = last
                app0 = rss
            }
            // Reads of 900, 650 and 800 MB free leave first 900, lowest 650 and last 800.
            lowest = lowest.coerceAtMost(last)
            peak = peak.coerceAtLeast(rss)
        }

        /**
         * lowestMb is -1 when no read ever succeeded, rather than Long.MAX_VALUE.
         */
        fun said(): JSONObject = Checks.of(
            "freeMb", first,
            "lowestMb", if (first < 0) -1L else lowest,
            "afterMb", last,
            "appMb", app0,
            "appPeakMb", peak,
            "low", low,
        )
    }

    companion object {
        /** Steps in the order they run. */
        @JvmField val ORDER = arrayOf("base", "speed", "machine", "script", "network", "app")
        /**
         * CheckStep's speed step matches these against thread cgroup paths.
         */
        @JvmField val BUSY_WORDS = arrayOf("bg_non_interactive", "background")
        /** Certificate issuers that are public authorities. */
        @JvmField val PUBLIC_CA: Pattern = Pattern.compile("(?i)(?:the )?(let's encrypt|internet security research group|google trust services|digicert|sectigo|comodo|usertrust|amazon|cloudflare|globalsign|godaddy|go daddy|starfield|zerossl|entrust|identrust|microsoft|apple|ssl\\.com|ssl corporation|certum|unizeto|asseco|baltimore|trustasia)(?:[ ,.-]+(?:inc|llc|ltd|limited|corp|corporation|co|nv-sa|s\\.a|sa|com|ca|technologies|trust|services|network))*[ ,.]*")
        /** Filtering and security products that may re-sign traffic. */
        @JvmField val FILTER: Pattern = Pattern.compile("(?i)\\b(?:fortinet|fortigate|zscaler|netskope|cisco|umbrella|sophos|bitdefender|kaspersky|avast|avg|eset|norton|mcafee|trend micro|blue ?coat|palo alto|barracuda|websense|forcepoint|untangle|pfsense|opnsense|circle|securly|lightspeed|smoothwall|netgear|tp-link|eero|gryphon)\\b")
        /** Handshake errors that mean the server didn't speak TLS. */
        @JvmField val NOT_TLS: Pattern = Pattern.compile("(?i)parse|packet|wrong version|plaintext|http request|unrecognized ssl")
        /**
         * Matches O= and CN= attributes in an RFC 2253 name, allowing backslash-escaped characters
         * such as commas inside a value.
         */
        @JvmField val NAME_PART: Pattern = Pattern.compile("(?:^|,)\\s*(O|CN)=((?:\\\\.|[^,])*)")
        /**
         * A key must be 1 to 24 ASCII letters or digits.
         */
        @JvmField val WORD: Pattern = Pattern.compile("[A-Za-z0-9]{1,24}")

        /** Upper bound of the timed read, in bytes. */
        private const val capBytes = 64L shl 20

        /** Time one step may take before it is cancelled. */
        private const val stepMs = 30_000L

        /** The simple class name of a failure, unwrapping an [ExecutionException]. */
        @JvmStatic
        fun kind(error: Throwable?): String {
            var e = error
            // Only one level of ExecutionException is unwrapped.
            if (e is ExecutionException && e.cause != null) e = e.cause
            return if (e == null) "unknown" else e.javaClass.simpleName
        }

        /** Looks a name up on its own daemon thread, waiting at most [waitMs]. */
        @JvmStatic
        @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
        fun lookUp(waitMs: Long, name: String): InetAddress {
            // If the wait times out, the lookup thread keeps running as a daemon; a failed lookup
            // surfaces as ExecutionException.
            val task = FutureTask(Callable { InetAddress.getByName(name) })
            val thread = Thread(task, "dalnevia-check-name")
            thread.isDaemon = true
            thread.start()
            return task.get(waitMs, TimeUnit.MILLISECONDS)
        }

        /** Copies only numbers and booleans under plain keys, nested objects included. */
        @JvmStatic
        fun numbers(source: JSONObject?): JSONObject {
            val out = JSONObject()
            // Keys that aren't a plain word are dropped, and so are strings, arrays and nulls:
            // {"a":1,"b":"x","c":{"d":true}} gives {"a":1,"c":{"d":true}}.
            if (source != null) for (key in source.keys()) {
                if (!WORD.matcher(key).matches()) continue
                val value = source.opt(key)
                if (value is Number || value is Boolean) put(out, key, value)
                else if (value is JSONObject) put(out, key, numbers(value))
            }
            return out
        }

        /** A JSON object from alternating keys and values. */
        @JvmStatic
        fun of(vararg pairs: Any?): JSONObject {
            val out = JSONObject()
            var i = 0
            // A trailing key without a value is ignored: of("a", 1, "b") gives {"a":1}.
            while (i + 1 < pairs.size) {
                put(out, pairs[i] as String?, pairs[i + 1])
                i += 2
            }
            return out
        }

        @JvmStatic
        fun put(target: JSONObject, key: String?, value: Any?) {
            // Locks the target so step threads and readers don't interleave. A null value becomes
            // JSONObject.NULL so the key is kept, and any exception from put, such as for a
            // non-finite number, leaves the key out.
            synchronized(target) {
                try {
                    target.put(key, value ?: JSONObject.NULL)
                } catch (_: Exception) {
                }
            }
        }

        /** Where the read stops speeding up: the first slice under 1.25 times the one before, at most 8. */
        @JvmStatic
        fun readRampEnd(list: ArrayList<Double>): Int {
            // Slices 0 and 1 always count as ramp. With 10, 20, 30 and 32, index 2 gives 30 ≥ 25
            // and index 3 gives 32 < 37.5, so the result is 3. With no slowdown, the ramp ends at
            // 8 or at the list's size.
            for (i in 2 until minOf(list.size, 8)) if (list[i] < list[i - 1] * 1.25) return i
            return minOf(list.size, 8)
        }

        @JvmStatic
        fun readSettled(list: ArrayList<Double>): Boolean = readSteady(list.subList(readRampEnd(list), list.size))

        /** True when the last four slices all lie within 10% of their mean. */
        @JvmStatic
        fun readSteady(list: List<Double>): Boolean {
            // 100, 105, 95 and 102 have a mean of 100.25, and every value lies within 10.025 of
            // it, so the result is true.
            if (list.size < 4) return false
            val last = list.subList(list.size - 4, list.size)
            val mean = last.sum() / 4.0
            if (mean <= 0.0) return false
            for (x in last) if (Math.abs(x - mean) > 0.1 * mean) return false
            return true
        }

        /** Names the certificate's signer and marks it when it isn't a public authority. */
        @JvmStatic
        fun signedBy(der: String, row: JSONObject) {
            val names = NAME_PART.matcher(der)
            var issuer = ""
            var fallback = ""
            while (names.find()) {
                // Keeps the last O= value and the last CN= value found; the O value is preferred.
                if (names.group(1) == "O") issuer = names.group(2)!! else fallback = names.group(2)!!
            }
            val raw = issuer.ifEmpty { fallback }.replace("\\", "")
            val trusted = PUBLIC_CA.matcher(raw)
            val filtered = FILTER.matcher(raw)
            // PUBLIC_CA must match the whole cleaned name. filter is true whenever it doesn't, and
            // the issuer is then the first FILTER word found, or unknown.
            val known = trusted.matches()
            put(row, "filter", !known)
            put(row, "issuer", when {
                known -> trusted.group(1)
                filtered.find() -> filtered.group()
                else -> "unknown"
            })
        }

        /** Writes a finished report into [builder] as plain lines. */
        @JvmStatic
        fun text(builder: StringBuilder, report: JSONObject?) {
            builder.append("\nA quick check\n")
            if (report == null || report.length() == 0) {
                builder.append("  Not run\n")
                return
            }
            with(builder) {
                for (key in report.keys()) {
                    val step = report.optJSONObject(key) ?: continue
                    // Finished steps are skipped, so only stopped, failed or timed-out steps are
                    // listed, each with its error when one exists.
                    if ("done" == step.optString("state")) continue
                    append("  ").append(key).append(": ")
                        .append(if (step.optBoolean("ranOut")) "ran out of time" else step.optString("state"))
                        .append(if (step.has("error")) " (${step.optString("error")})" else "").append("\n")
                }
                report.optJSONObject("base")?.let { base ->
                    append("  ").append(base.optString("device")).append(" · Android ")
                        .append(base.optString("android")).append(" (").append(base.optInt("sdk")).append(")\n")
                    append("  Chip ").append(base.optString("chip", "?")).append(" · ")
                        .append(base.optString("cpu", "?")).append(" · graphics ").append(base.optString("gpu", "?"))
                        .append(" ").append(base.optString("gl")).append("\n")
                    val memory = base.optJSONObject("memory")
                    val storage = base.optJSONObject("storage")
                    if (memory != null) append("  Memory ").append(memory.optLong("totalMb")).append(" MB, ")
                        .append(memory.optLong("freeMb")).append(" free, short below ")
                        .append(memory.optLong("thresholdMb"))
                        .append(if (memory.optBoolean("low")) " · short now" else "")
                        .append(if (memory.optBoolean("lowRam")) " · a low-memory device" else "").append("\n")
                    append("  ").append(if (storage == null) "" else
                        "Storage ${storage.optLong("freeMb")} MB free of ${storage.optLong("totalMb")} · ")
                        .append("on for ").append(base.optLong("uptimeMin")).append(" min")
                        .append(if (base.has("thermal")) " · temperature ${base.optLong("thermal")} of 6" else "")
                        .append("\n")
                    base.optJSONObject("network")?.let { net ->
                        append("  Connection ").append(net.optString("type"))
                        if (net.has("wifiBand")) append(" · ").append(net.optString("wifiBand"))
                            .append(" GHz (").append(net.optInt("wifiMhz")).append(" MHz)")
                        if (net.has("wifiStandard")) append(" · ").append(when (net.optInt("wifiStandard")) {
                            ScanResult.WIFI_STANDARD_LEGACY -> "older Wi-Fi (a/b/g)"
                            ScanResult.WIFI_STANDARD_11N -> "Wi-Fi 4 (n)"
                            ScanResult.WIFI_STANDARD_11AC -> "Wi-Fi 5 (ac)"
                            ScanResult.WIFI_STANDARD_11AX -> "Wi-Fi 6 (ax)"
                            ScanResult.WIFI_STANDARD_11AD -> "WiGig (ad)"
                            ScanResult.WIFI_STANDARD_11BE -> "Wi-Fi 7 (be)"
                            else -> "Wi-Fi"
                        })
                        if (net.has("wifiRxMbps") || net.has("wifiTxMbps")) append(" · Wi-Fi link ")
                            .append(net.optInt("wifiRxMbps")).append(" Mbps down, ")
                            .append(net.optInt("wifiTxMbps")).append(" up")
                        else if (net.has("wifiLinkMbps")) append(" · Wi-Fi link ").append(net.optInt("wifiLinkMbps")).append(" Mbps")
                        if (net.has("signal")) append(" · signal ").append(net.optInt("signal")).append(" dBm")
                        // Integer division gives whole Mbps: 25 600 kbps shows as 25.
                        if (net.optInt("downKbps") > 0) append(" · Android's estimate ")
                            .append(net.optInt("downKbps") / 1000).append(" Mbps down, ")
                            .append(net.optInt("upKbps") / 1000).append(" up")
                        if (net.optBoolean("metered")) append(" · on a data plan")
                        if (net.optBoolean("vpn")) append(" · through a VPN")
                        if (net.has("validated") && !net.optBoolean("validated")) append(" · no internet seen by Android")
                        append("\n")
                    }
                    base.optJSONObject("about")?.let { about ->
                        append(" ")
                        // Each entry of about is printed as its key followed by its value.
                        for (key in about.keys()) append(" ").append(key).append(" ").append(about.opt(key))
                        append("\n")
                    }
                    base.optJSONObject("family")?.let { family ->
                        append("  Sister apps:")
                        for (key in family.keys()) append(" ").append(key).append(" ").append(family.optString(key))
                        append("\n")
                    }
                }
                report.optJSONObject("speed")?.let { speed ->
                    speed.optJSONObject("page")?.let { page ->
                        val moves = page.optJSONObject("paint")
                        val held = page.optJSONObject("held")
                        val gaps = page.optJSONObject("gaps")
                        val longs = page.optJSONObject("long")
                        append("  Speed check: ").append(page.optLong("moves")).append(" moves")
                        // The first flag set names the reason a speed test was cut short; with
                        // none of them set, the brackets stay empty.
                        if (page.optBoolean("cut")) append(" (cut short").append(
                            if (page.optBoolean("pressed")) ": a press stopped it" else
                            if (page.optBoolean("covered")) ": a message came up" else
                            if (page.optBoolean("away")) ": the app left the screen" else
                            if (page.optBoolean("empty")) ": Home had no rows to show in time" else
                            if (page.optBoolean("fault")) ": it hit a fault" else "").append(")")
                        if (moves != null && page.optInt("moves") > 0) append(", the page's side usually ")
                            .append(moves.optInt("median")).append(" ms, 95 of 100 under ")
                            .append(moves.optInt("p95")).append(" ms, worst ")
                            .append(moves.optInt("worst")).append(" ms (a move until its frame has left the page: heavy drawing shows later)")
                        append("\n")
                        if (page.optBoolean("madeHome")) append("    Home was made for it: its first rows showed after ")
                            .append(page.optLong("waitMs")).append(" ms\n")
                        if (held != null && held.optInt("worst") > 0)
                            append("    A key held down: usually ").append(held.optInt("median"))
                                .append(" ms, worst ").append(held.optInt("worst")).append(" ms\n")
                        page.optJSONObject("rows")?.let { lanes ->
                            for (lane in lanes.keys()) lanes.optJSONObject(lane)?.let { one ->
                                val paint = one.optJSONObject("paint")
                                append("    ").append(lane).append(": ")
                                    .append(if (one.optBoolean("empty")) "no rows in time" else "${one.optInt("moves")} moves")
                                    .append(", its rows after ").append(one.optInt("waitMs")).append(" ms")
                                if (paint != null && one.optInt("moves") > 0) append(", usually ")
                                    .append(paint.optInt("median")).append(" ms, worst ")
                                    .append(paint.optInt("worst")).append(" ms")
                                if (one.optInt("firstDown") > 0) append(", the first Down off the billboard ")
                                    .append(one.optLong("firstDown")).append(" ms")
                                append("\n")
                            }
                        }
                        page.optJSONObject("rail")?.let { rail ->
                            val paint = rail.optJSONObject("paint")
                            append("    The menu on the left: ")
                                .append(if (rail.optBoolean("empty")) "didn't open" else
                                    "opened in ${rail.optLong("open")} ms, ${rail.optInt("moves")} moves" +
                                        (if (paint != null && rail.optInt("moves") > 0) ", usually ${paint.optInt("median")} ms, worst ${paint.optInt("worst")} ms" else "") +
                                        ", closed in ${rail.optLong("close")} ms")
                                .append("\n")
                        }
                        if (gaps != null) append("    Frame gaps, of ").append(gaps.optInt("n")).append(": ")
                            .append(gaps.optInt("over50")).append(" over 50 ms, ").append(gaps.optInt("over100"))
                            .append(" over 100 ms, worst ").append(gaps.optInt("worst")).append(" ms\n")
                        if (longs != null) append("    Long tasks: ").append(longs.optInt("n")).append(", ")
                            .append(longs.optInt("total")).append(" ms in all, worst ")
                            .append(longs.optInt("worst")).append(" ms\n")
                    }
                    speed.optJSONObject("frames")?.let { late ->
                        append("    Late frames: ").append(Recent.lateLine(late)).append("\n")
                    }
                    val page = speed.optJSONObject("page")
                    val memory = speed.optJSONObject("memory")
                    val pictures = page?.optJSONObject("pictures")
                    if (memory != null) append("    Picture memory: ").append(memory.optLong("freeMb"))
                        .append(" MB free going in, ").append(memory.optLong("lowestMb")).append(" MB at the lowest, ")
                        .append(memory.optLong("afterMb")).append(" MB after")
                        .append(if (memory.optBoolean("low")) " · short of memory" else "")
                        .append(" · this app ").append(memory.optLong("appMb")).append(" MB, at its peak ")
                        .append(memory.optLong("appPeakMb")).append(" MB, without the web engine where it runs apart\n")
                    if (pictures != null) append("    Backdrop crossfades: ").append(pictures.optInt("fades"))
                        .append(", the two pictures of the biggest ").append(pictures.optInt("peakMb"))
                        .append(" MB decoded\n")
                    // The before and after readings come from host.busy, taken around the page
                    // test.
                    for (name in arrayOf("before", "after")) speed.optJSONObject(name)?.let { reading ->
                        append("    Behind the screen ").append(name).append(": ")
                            .append(reading.optInt("listings")).append(if (reading.optInt("listings") == 1)
                            " request under way" else " requests under way")
                            .append(if (reading.optBoolean("corner")) ", a film in a small window" else "").append("\n")
                    }
                    speed.optJSONObject("threads")?.let { threads ->
                        val names = threads.optJSONObject("names")
                        if (names != null && names.length() > 0) {
                            append("    Threads answering the page: ")
                                .append(if ("unknown" == threads.opt("behind")) "can't tell, a group couldn't be read"
                                    else if (threads.optBoolean("behind")) "some in a background group" else "none in a background group")
                            for (key in names.keys()) {
                                append("\n      ").append(key).append(" ").append(names.optString(key))
                            }
                            append("\n")
                        }
                    }
                }
                report.optJSONObject("machine")?.let { machine ->
                    if (machine.has("rounds")) {
                        append("  Machine: ").append(machine.optLong("rounds")).append(" rounds in ")
                            .append(machine.optLong("workMs")).append(" ms")
                            .append(if (machine.has("flashMs")) " · 1 MB to the flash in " + machine.optLong("flashMs") + " ms" else "")
                            .append("\n")
                    }
                }
                report.optJSONObject("script")?.optJSONObject("page")?.let { script ->
                    append("  Page script: ").append(script.optLong("rounds")).append(" rounds in ")
                        .append(script.optLong("ms")).append(" ms\n")
                }
                report.optJSONObject("network")?.let { net ->
                    append("  Network\n")
                    net.optJSONArray("hosts")?.let { rows ->
                        for (i in 0 until rows.length()) rows.optJSONObject(i).let { row ->
                            append("    ").append(row.optString("host")).append(":")
                            var left = " "
                            // The legs appear in a fixed order, separated by commas, for example
                            // name 12 ms, connect 30 ms.
                            for (leg in arrayOf("name", "connect", "tls", "firstByte")) if (row.has(leg)) {
                                append(left).append(if (leg == "firstByte") "first byte" else leg).append(" ")
                                    .append(row.optLong(leg)).append(" ms")
                                left = ", "
                            }
                            if (row.has("status")) append(" · ").append(row.optInt("status"))
                            if (row.has("failed")) append(" · failed at ").append(row.optString("failed"))
                                .append(" (").append(row.optString("why")).append(")")
                            if (row.optBoolean("notTls")) append(" · didn't answer as a secure site")
                            if (row.has("issuer")) append(" · signed by ").append(row.optString("issuer"))
                            if (row.optBoolean("filter")) append(" · not a public signer")
                            append("\n")
                        }
                    }
                    net.optJSONObject("small")?.let { small ->
                        append("    Small requests: ").append(small.optInt("n")).append(" answered, ")
                            .append(small.optInt("failed")).append(" failed, usually ")
                            .append(small.optInt("median")).append(" ms, best ").append(small.optInt("best"))
                            .append(" ms, worst ").append(small.optInt("worst")).append(" ms\n")
                    }
                    net.optJSONObject("big")?.let { big ->
                        append("    Read ").append(big.optLong("bytes") shr 10).append(" KB in ")
                            .append(big.optLong("ms")).append(" ms: ").append(big.optLong("kbps") / 100 / 10.0)
                            .append(" Mbps")
                        // The settled wording appears only when avgKbps was written; steady picks
                        // between its two forms.
                        if (big.has("avgKbps")) append(if (big.optBoolean("steady"))
                            " once settled" else " once settled (it kept wavering)")
                            .append(", after ").append(big.optLong("rampMs")).append(" ms speeding up")
                            .append(" · ").append(big.optLong("avgKbps") / 100 / 10.0).append(" Mbps on average")
                        append("\n")
                    }
                    if (net.has("bigFailed")) append("    The read failed (").append(net.optString("bigFailed")).append(")\n")
                    // The read timeout of 2 s is why a pause is described as lasting over 2
                    // seconds.
                    if (net.optBoolean("bigPaused")) append("    The connection then paused for over 2 seconds, so the read stopped there\n")
                    if (net.optBoolean("noRead")) append("    Not read: this connection is on a data plan\n")
                }
                // The app step's lines are printed as they were gathered, each indented.
                report.optJSONObject("app")?.optJSONArray("lines")?.let { lines ->
                    for (j in 0 until lines.length()) append("  ").append(lines.optString(j)).append("\n")
                }
            }
        }
    }
}
