/*
 * Runs one of a fixed set of actions on a single stored object, picked by an integer kind, so many
 * different callbacks can be posted as one Runnable class. The constructor stores the target and
 * kind, and run() casts the target to the type that kind expects. Most kinds then call a private
 * extension function in this class that does the work. Several of these take a lock first, copy or
 * reset shared state under it, and call listeners only after releasing it.
 */
package app.tasks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import com.mapbox.maps.NativeMapImpl
import com.mapbox.maps.renderer.FpsManager
import com.solriza.planitearth.FujiSdkBridge
import com.solriza.planitearth.PirateWarningActivity
import app.device2.AsiSdk
import device.CaptureSession
import device.NetworkMonitor
import app.device2.PreviewStream
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewsController
import app.push.PushNotifications
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference

class RunnableTask(
    private val target: Any?,
    private val kind: Int
) : Runnable {
    /**
     * The flag is ignored and kind is fixed to 24, whose branch only casts the target and does
     * nothing else.
     */
    constructor(target: c6.r_2, flag: Boolean) : this(target, 24)

    override fun run() {
        // Only kind selects the branch, so the target must match the type cast there; a mismatch
        // throws ClassCastException when run() executes, not at construction, and any kind outside
        // 0–28 falls to the final branch.
        when (kind) {
            0 -> (target as C6.v_2).invokeAll()
            1 -> NativeMapImpl.a(target as NativeMapImpl)
            2 -> FpsManager.a(target as FpsManager)
            3 -> (target as e.i_2).runPending()
            4 -> e.m_2.a(target as e.m_2)
            5 -> (target as i6.c_2).deliver()
            6 -> (target as P7.a_2).snapshotAndFlush()
            7 -> (target as PreviewStream).safeRun()
            8 -> FujiSdkBridge.closeAndShutdown(target as FujiSdkBridge)
            9 -> (target as MethodChannel).invokeMethod("timeout", null)
            10 -> (target as NetworkMonitor).notifyLost()
            11 -> {
                (target as PirateWarningActivity).blockingLoadRunnable()
            }

            12 -> (target as F.a_2).invoke()
            13 -> (target as F3.h_2).flushPending()

            14 -> {
                val session = (target as c6.r_2).c as CaptureSession
                // The retry only happens while the session is not ready; it posts a Runnable that
                // calls setupVideo again with the session's stored request and timebase.
                if (!session.ready) {
                    Y4.W5_2.a("Recorder", "Retry setupVideo #${session.retryCount}")
                    val request = session.surfaceRequest as L.X0_2
                    val timebase = session.timebase as R.c1_2
                    val rec = session.recorder as i0.H_2
                    rec.D().a(Runnable { session.setupVideo(request, timebase) }, rec.d)
                }
            }

            15 -> (target as i0.T_2).s()
            16 -> (target as G.c_2).complete()
            17 -> (target as Map<*, *>).channelInvoke()
            18 -> PlatformViewsController.b(target as PlatformViewsController)
            19 -> (target as j2.k0_2).sendBlackFrame()
            20 -> (target as j2.i0_2).a()
            21 -> (target as j2.j0_2).executeTask()
            22 -> (target as j2.m0).abortMuxer()
            23 -> (target as l0.d_2).stopAudio()
            24 -> target as c6.r_2
            25 -> (target as W.f_2).disableAudio()
            26 -> (target as P7.a_2).unregisterReceiver()
            27 -> (target as l1.a_2).rebroadcast()
            28 -> (target as n1.r_2).refresh()
            else -> (target as l6.a_2).releaseLocked()
        }
    }

    /**
     * q is set before the check, so it is recorded even when the state is not STARTED and a() is
     * skipped.
     */
    private fun W.f_2.disableAudio() {
        val source = b as l0.d_2
        source.q = true
        if (source.g == l0.c_2.STARTED) source.a()
    }

    private fun NetworkMonitor.notifyLost() {
        channel?.invokeMethod("onNetworkLost", null)
    }

    /**
     * A null map does nothing; every value must be a b0.n_2 or the cast throws partway through the
     * loop.
     */
    private fun C6.v_2.invokeAll() {
        e?.values?.forEach { (it as b0.n_2).c() }
    }

    private fun l1.a_2.rebroadcast() {
        if (!c.b) return
        a.a.d0(3, false)
    }

    /**
     * If d.v is set it returns before touching anything; any RuntimeException below is wrapped
     * with code 1000 and passed to d.f instead of escaping run().
     */
    private fun j2.j0_2.executeTask() {
        try {
            if (d.v) return
            d.h()
            c += d.x
            d.n.release()
            d.l = false

            // The index wraps at items.d and counts full passes in d.r; with items.d = 3, m goes
            // 1, 2, then back to 0 while r goes up by one.
            d.m++
            val items = d.a
            if (d.m == items.d) {
                d.m = 0
                d.r++
            }

            val item = items.get(d.m) as j2.z_2
            // Needs a Looper on the current thread; the previous d.n was released above before
            // this replacement is created and started.
            d.n = d.c.d(item, Looper.myLooper()!!, d, d.d)

            d.n.start()
        } catch (e: RuntimeException) {
            d.f(j2.S.a(1000, e))
        }
    }

    private fun j2.k0_2.sendBlackFrame() {
        // A single opaque black pixel in ARGB_8888.
        val bmp = Bitmap.createBitmap(intArrayOf(Color.BLACK), 1, 1, Bitmap.Config.ARGB_8888)
        i(bmp)
    }

    /**
     * The pending runnable runs at most once, and b is cleared only after it returns, so if run()
     * throws, b stays set.
     */
    private fun e.i_2.runPending() {
        val r = b ?: return
        r.run()
        b = null
    }

    private fun l0.d_2.stopAudio() {
        // Ordinal 1 moves to CONFIGURED and then calls f(); ordinal 2 only logs; every other state
        // does nothing.
        when (g.ordinal) {
            1 -> {
                d(l0.c_2.CONFIGURED)
                f()
            }

            2 -> {
                Y4.W5_2.k("AudioSource", "AudioSource is released. Calling stop() is a no-op.")
            }
        }
    }

    private fun F3.h_2.flushPending() {
        if (e == null) return
        z()
        // f must be non-null here or the !! throws; e is the only null check.
        val pool = (f as h0.f_2?)!!
        val pending = i as HashSet<*>?
        synchronized(pool.a) {
            // Uses the pending set when one exists, otherwise every key in pool.b, and skips keys
            // that are no longer in the map.
            for (key in pending ?: pool.b.keys) {
                val entryKey = key as h0.a_2
                if (pool.b.containsKey(entryKey)) {
                    pool.m(pool.b[entryKey] as h0.b_2)
                }
            }
        }
    }

    private fun n1.r_2.refresh() {
        val meter = a.get() as y1.f_2? ?: return
        val networkType = c.d()
        val stats = meter.a

        synchronized(stats) {
            val previousType = stats.n
            // Skips when a type is already recorded and stats.e is false, or when the type is
            // unchanged and the country is already resolved.
            if (previousType != 0 && !stats.e) return
            if (previousType == networkType && stats.o != null) return

            stats.n = networkType
            // These network types leave the stored estimates untouched
            if (networkType == 1 || networkType == 0 || networkType == 8) return

            // The country is resolved once, from the telephony network ISO when it is available
            // and non-empty, otherwise from the default locale's country.
            if (stats.o == null) {
                val ctx = stats.a
                val tm = ctx?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                val iso = tm?.networkCountryIso

                val resolved = if (ctx != null && tm != null && !TextUtils.isEmpty(iso)) {
                    a5.n4_2.d(iso)
                } else {
                    a5.n4_2.d(Locale.getDefault().country)
                }
                stats.o = resolved
            }
            stats.l = stats.a(networkType)
            val now = SystemClock.elapsedRealtime()
            // Elapsed time is counted only once stats.g is positive; with h = 1000 and now = 4500
            // it is 3500 ms, passed with the old i and the new l before the counters and sampler
            // are reset.
            val elapsed = if (stats.g > 0) (now - stats.h).toInt() else 0
            stats.b(elapsed, stats.i, stats.l)
            stats.h = now
            stats.i = 0L
            stats.k = 0L
            stats.j = 0L
            val sampler = stats.f
            sampler.a.clear()
            sampler.c = -1
            sampler.d = 0
            sampler.e = 0
        }
    }

    private fun j2.m0.abortMuxer() {
        val state = a
        val timeoutMs = state.e
        synchronized(r1.i_2::class.java) {}
        // The timeout value is put into the message text of the 7002 error.
        val messagePrefix =
            "Abort: no output sample written in the last $timeoutMs milliseconds. DebugTrace: \"Tracing disabled\""
        state.s.c(
            j2.S(7002, 0, "Muxer error", IllegalStateException(messagePrefix))
        )
    }

    private fun i6.c_2.deliver() {
        val ref = g as AtomicMarkableReference<Any?>
        var changed = true
        var value: String? = null
        // The mark is read and cleared under the lock, so a value is delivered at most once per
        // mark; the listener call happens after the lock is released.
        synchronized(ref) {
            if (ref.isMarked) {
                value = ref.reference as String?
                ref.set(value, false)
            } else {
                changed = false
            }
        }
        if (changed) {
            (b as e6.h_2).i(a as String?, value)
        }
    }

    private fun P7.a_2.snapshotAndFlush() {
        (d as AtomicReference<Any?>).set(null)
        var snapshot: Map<*, *>? = null
        // d is cleared first; the map is copied under obj's own lock, so the unmodifiable snapshot
        // cannot change after the lock is released.
        synchronized(this) {
            val mapRef = c as AtomicMarkableReference<Any?>
            if (mapRef.isMarked) {
                val obj = mapRef.reference as e6.e_2
                synchronized(obj) {
                    snapshot = Collections.unmodifiableMap(HashMap(obj.a))
                }
                mapRef.set(mapRef.reference as e6.e_2, false)
            }
        }
        // Nothing is sent when the reference was unmarked; otherwise the snapshot goes to h with
        // b, outside both locks.
        if (snapshot != null) {
            val entry = e as i6.c_2
            (entry.b as e6.h_2).h(entry.a as String?, snapshot, b)
        }
    }

    private fun PreviewStream.safeRun() {
        // Any Throwable is logged, running is cleared, and finishSession failures are ignored;
        // onFinished gets the message or, when there is none, the class name, but only if not
        // stopped.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY)
        try {
            run()
        } catch (t: Throwable) {
            Log.e("StargazerASI", "preview thread died", t)
            running.set(false)
            runCatching { finishSession() }
            if (!stopped.get()) onFinished.invoke(t.message ?: t.javaClass.simpleName)
        }
    }

    private fun PirateWarningActivity.blockingLoadRunnable() {
        // A failed lookup is logged and replaced by the fixed default, and the page load is then
        // posted to the UI thread.
        val cdn = runCatching { AsiSdk.lookupCdn() }

        cdn.exceptionOrNull()?.let {
            Log.w("PirateWarning", "CDN lookup failed", it)
        }
        val cdnUrl = cdn.getOrDefault("https://www.vendor.example/app")
        runOnUiThread { loadPage(cdnUrl) }
    }

    private fun G.c_2.complete() {
        (j as w0.i_2).b(null)
    }

    private fun Map<*, *>.channelInvoke() {
        // Sends this map as the arguments of "tapped"; nothing happens when the channel is null.
        PushNotifications.flutterChannel?.invokeMethod("tapped", this)
    }

    private fun l6.a_2.releaseLocked() {
        // A null wake lock is skipped; the release is done while holding this object's monitor.
        synchronized(this) { (c as PowerManager.WakeLock?)?.release() }
    }

    private fun P7.a_2.unregisterReceiver() {
        (c as Context).unregisterReceiver(d as l1.a_2)
    }
}
