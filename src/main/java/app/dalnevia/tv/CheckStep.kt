/*
 * Runs one step of the quick check and writes its readings into the JSONObject it was given.
 * Checks.work makes one per step with the step's start and budget and runs it as a FutureTask on
 * its own thread. call lowers the priority, then dispatches on the section name: base and network
 * hand off to Checks, speed samples bridge threads, memory and frames around a page test, machine
 * times sorting and a storage write, script asks the page, and any other name checks streaming
 * accounts, the catalog and the source indexes. Checks.stopped is read between stages, so a stop
 * returns early and keeps what was already written.
 */
package app.dalnevia.tv

import android.content.Context
import android.net.ConnectivityManager
import android.os.Process
import android.os.SystemClock
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.util.concurrent.Callable
import org.json.JSONArray
import org.json.JSONObject

/**
 * out is also stored in Checks.results under the step's name, so every write to it goes through
 * Checks.put, which locks it.
 */
class CheckStep(
    private val checks: Checks,
    private val section: String,
    private val out: JSONObject,
    private val startMs: Long,
    private val budgetMs: Long,
) : Callable<Void> {
    override fun call(): Void? {
        // Priority 9 is lower than the default, so the step gives way to the UI thread; only the
        // machine timing raises it back to the default.
        Process.setThreadPriority(9)
        // The deadline keeps 2 s of the budget in hand: a step started at uptime 10 000 ms with a
        // 30 000 ms budget stops waiting at 38 000. Only the wait for the index search uses it.
        val deadline = startMs + budgetMs - 2_000L
        when (section) {
            "base" -> checks.base(out)
            "network" -> checks.network(out)
            "speed" -> {
                // Each directory under /proc/self/task is one thread of this process, and its comm
                // file holds that thread's name.
                val task = File("/proc/self/task")
                val ts = JSONObject()
                val kids = task.listFiles()
                var hot = false; var unknown = false
                for (i in kids.orEmpty().indices) {
                    // At most 12 threads are recorded.
                    if (ts.length() >= 12) break
                    val kid = kids!![i]
                    // An unreadable comm gives an empty name, which fails the name test below, so
                    // the thread is skipped.
                    val comm = try { BufferedReader(FileReader(File(kid, "comm"))).use { it.readLine()?.trim().orEmpty() } }
                               catch (e: IOException) { "" }
                    // Only the bridge threads that answer the page are kept: the one named
                    // JavaBridge and those whose names start with the app's bridge prefix.
                    if (comm != "JavaBridge" && !comm.startsWith("dalnevia-bridge")) continue
                    val cg = StringBuilder()
                    try { BufferedReader(FileReader(File(kid, "cgroup"))).use { br ->
                        var ln: String?
                        while (br.readLine().also { ln = it } != null && cg.length < 120) {
                            // A cgroup line reads id:controllers:path, and limit 3 keeps any
                            // colons inside the path. For example, 2:cpu:/bg_non_interactive is
                            // kept as cpu:/bg_non_interactive, while lines for other controllers
                            // are dropped.
                            val p = ln!!.split(":", limit = 3)
                            if (p.size == 3 && (p[1].contains("cpu") || p[1].contains("schedtune")))
                                cg.append(if (cg.isNotEmpty()) " " else "").append(p[1]).append(":").append(p[2])
                        }
                    } } catch (e: IOException) { }
                    val where = cg.toString()
                    // hot becomes true when any kept group text contains a busy word; unknown
                    // becomes true when any thread yielded no cpu or schedtune group at all.
                    hot = hot or Checks.BUSY_WORDS.take(2).any(where::contains)
                    unknown = unknown or where.isEmpty()
                    // A repeated name gets the task id appended, such as JavaBridge 4321, so a
                    // second thread doesn't overwrite the first.
                    Checks.put(ts, if (ts.has(comm)) "$comm ${kid.name}" else comm, where)
                }
                // true wins over unknown, so one busy thread and one unreadable thread still give
                // true. unknown also covers finding no bridge thread.
                Checks.put(out, "threads", Checks.of("behind", if (hot) true else if (unknown || ts.length() == 0) "unknown" else false, "names", ts))
                val host = checks.host
                Checks.put(out, "before", host.busy())
                // Frame totals are taken before the test and subtracted after it, so frames holds
                // only what happened during the test.
                val f0 = Recent.totals()
                // The constructor takes the first memory reading, which is the baseline for the
                // test.
                val mem = Checks.Memory(checks)
                try {
                    // Waits up to 20 s for the page's answer. ask runs the given Runnable about
                    // every half second while it waits, and throws TimeoutException if no answer
                    // comes.
                    Checks.put(out, "page", checks.ask("speed", 20_000L, Ui.UiLambda1(7, mem)))
                } finally {
                    // This block runs even when ask throws, so memory, frames and the after
                    // reading are recorded for a timed-out or interrupted test too.
                    mem.read(); Checks.put(out, "memory", mem.said())
                    val f1 = Recent.totals()
                    // Subtracts in place, so f1 ends up holding the per-column increase: a column
                    // at 130 before and 142 after gives 12.
                    for (i in 0 until Recent.WIDTH) f1[i] -= f0[i]
                    Checks.put(out, "frames", Recent.row(f1, 0))
                    Checks.put(out, "after", host.busy())
                }
            }
            "machine" -> {
                // Default priority while timing, so the count of rounds measures the processor
                // rather than how a background thread is scheduled.
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT)
                // 65 536 ints, refilled and sorted once per round.
                val a = IntArray(1 shl 16)
                val t0 = System.nanoTime()
                var rounds = 0
                var seed = 0x2545F491
                // As a do-while, at least one round runs even when a stop was already asked;
                // rounds then continue until one second has passed.
                do {
                    // A xorshift generator with shifts 13, 17 and 5 refills the whole array each
                    // round, so every sort starts from unordered data; seed carries over between
                    // rounds.
                    for (i in a.indices) { seed = seed xor (seed shl 13); seed = seed xor (seed ushr 17); seed = seed xor (seed shl 5); a[i] = seed }
                    a.sort()
                    rounds++
                } while (System.nanoTime() - t0 < 1_000_000_000L && !checks.stopped)
                Checks.put(out, "rounds", rounds)
                Checks.put(out, "workMs", (System.nanoTime() - t0) / 1_000_000L)
                // Back to the lower priority before the storage write.
                Process.setThreadPriority(9)
                if (!checks.stopped) {
                    val tmp = File(checks.app.cacheDir, "check.tmp")
                    val chunk = ByteArray(1 shl 16)
                    val t = System.nanoTime()
                    // Sixteen writes of 64 KB make 1 MB, and fd.sync waits for the data to reach
                    // storage before the clock is read. A write failure propagates and fails the
                    // step, and the file is deleted either way.
                    val flashMs = try { FileOutputStream(tmp).use { o -> repeat(16) { o.write(chunk) }; o.fd.sync(); (System.nanoTime() - t) / 1_000_000L } }
                    finally { tmp.delete() }
                    Checks.put(out, "flashMs", flashMs)
                }
            }
            "script" -> Checks.put(out, "page", checks.ask("script", 4_000L, MetaTasks(3)))
            else -> {
                val host = checks.host
                // These casts throw ClassCastException unless the host's context is a MainActivity
                // and its credentials a Bridge; work then reports the step as failed.
                val main = host.context as MainActivity
                val bridge = host.credentials as Bridge
                val lines = JSONArray()
                // lines is put into out before it is filled, so lines added before a stop or a
                // timeout stay in the result.
                Checks.put(out, "lines", lines)
                val search: Scrapers.Search? = run {
                    // If the metered check throws, the connection counts as unmetered and the
                    // search runs.
                    val metered = try {
                        (main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.isActiveNetworkMetered == true
                    } catch (e: RuntimeException) { false }
                    // On a metered connection the indexes are not searched.
                    if (metered) null else {
                        Net.steer()
                        Scrapers.start(Scrapers.Query("tt0133093", "The Matrix", 1999, -1, -1, "The Matrix", ""))
                    }
                }
                try {
                    val builtin = SyncState(main)
                    Recs.add(out, lines, "Streaming services")
                    var connected = 0; var failing = 0; var spent = 0
                    // Only services with an account are checked and counted; a stop between
                    // services returns with what was gathered so far.
                    for (id in ServiceId.values()) {
                        if (!builtin.hasAccount(id)) continue
                        connected++
                        if (checks.stopped) return null
                        val asked = SystemClock.uptimeMillis()
                        try {
                            ServiceAuth(main, id).verifyAccount()
                            // Private details in the account summary are hidden.
                            val verdict = Recs.scrub(Patterns.PRIVATE.matcher(builtin.accountSummary(id)).replaceAll("<hidden>"))
                            // ms covers both the verification and the summary read.
                            val ms = SystemClock.uptimeMillis() - asked
                            Recs.add(out, lines, "  ${id.label}: answering in $ms ms · $verdict" + if (builtin.isEnabled(id)) "" else " · off")
                            // spent counts services whose cleaned summary mentions premium
                            // required.
                            if (verdict.contains("premium required")) spent++
                        } catch (e: Exception) {
                            // A failure that came with a stop ends the step without counting the
                            // service as failing.
                            if (checks.stopped) return null
                            failing++
                            Recs.add(out, lines, "  ${id.label}: no answer (${e.javaClass.simpleName})")
                        }
                    }
                    if (connected == 0) Recs.add(out, lines, "  none connected")
                    Checks.put(out, "services", Telemetry.of("connected", connected, "failing", failing, "spent", spent))
                    if (checks.stopped) return null
                    val catalog = try {
                        val cs = bridge.catalogCheck()
                        val stale = cs.optBoolean("stale")
                        Recs.add(out, lines, "Catalog: ${cs.optInt("count")} titles in ${cs.optLong("ms")} ms" + if (stale) " (an old copy: the catalog didn't answer)" else "")
                        // catalog is true only for a fresh answer; a stale copy or an exception
                        // leaves it false.
                        !stale
                    } catch (e: Exception) {
                        if (checks.stopped) return null
                        Recs.add(out, lines, "Catalog: no answer (${e.javaClass.simpleName})")
                        false
                    }
                    var polled = 0; var answering = 0
                    if (search == null) {
                        Recs.add(out, lines, "Indexes not searched: this connection is on a data plan")
                    } else {
                        while (true) {
                            // Polls every 100 ms until no provider is still running, a stop is
                            // asked, or the deadline passes. Providers still running are then
                            // reported as out of time.
                            if (search.remaining <= 0 || checks.stopped || SystemClock.uptimeMillis() >= deadline) break
                            Thread.sleep(100L)
                        }
                        if (checks.stopped) return null
                        Recs.add(out, lines, "Indexes, each asked for one film")
                        for (p in search.providers) {
                            val status = search.statuses[p]
                            if (status == null) { Recs.add(out, lines, "  $p: still looking when the check's time ran out"); continue }
                            if (status == "not_applicable") { Recs.add(out, lines, "  $p: doesn't list films"); continue }
                            // A "cached" status counts as answering only when it holds rows.
                            val found = search.rowsOf[p]
                            // For example, status cached with 3 rows works, cached with 0 or no
                            // rows doesn't, and results works whatever its row count.
                            val works = status == "results" || (status == "cached" && found != null && found > 0)
                            // The provider named here is left out of the tally when it returned
                            // nothing for this film.
                            val skipped = p == "nyaa" && !works && (status == "empty" || status == "cached")
                            if (skipped) { Recs.add(out, lines, "  $p: answered, it lists anime and this film isn't one"); continue }
                            // polled counts providers that list films and weren't skipped;
                            // answering counts those among them that worked.
                            polled++
                            if (works) answering++
                            val r = if (!works) "no answer (" + when (status) { "cooldown" -> "resting after a limit, not asked"; "empty", "cached" -> "found nothing for it"; else -> status } + ")"
                                    else status + (if (search.rowsOf.containsKey(p)) " · ${search.rowsOf[p]} found" else "") + (if (search.msOf.containsKey(p)) " in ${search.msOf[p]} ms" else "")
                            Recs.add(out, lines, "  $p: $r")
                        }
                        Checks.put(out, "sources", polled); Checks.put(out, "answering", answering)
                    }
                    // The first true case wins, in this order. With services connected and
                    // answering, the catalog fresh, 6 sources polled and 2 answering, 2 × 2 < 6
                    // picks the many-sources message. With polled 0, the test 0 < 0 fails and the
                    // services-only message is used.
                    Checks.put(out, "found", when {
                        connected == 0 -> "No streaming service is connected yet."
                        failing > 0 -> "A streaming service you connected isn’t answering."
                        spent > 0 -> "A streaming service you connected says its plan has run out."
                        !catalog -> "The movie and show lists couldn’t be reached."
                        answering * 2 < polled -> "Many of the places DALNEVIA looks for sources aren’t answering right now."
                        polled == 0 -> "Your streaming services are answering normally."
                        else -> "Your streaming services and sources are answering normally."
                    })
                    // Counted only when the step reached this point without a stop or an
                    // exception.
                    Telemetry.count("diagnostics.test")
                } finally {
                    // The search is cancelled on every way out, including a stop or a fault.
                    search?.cancel()
                }
            }
        }
        // The result is always null; the readings travel through out.
        return null
    }
}
