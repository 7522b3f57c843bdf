/*
 * Bundles unrelated one-argument callbacks behind one function object: the constructor stores
 * three captured values plus a kind number, and invoke casts those values and its argument to the
 * types that kind expects before running it. A value of the wrong type for the kind throws
 * ClassCastException. The kinds start an audio router, apply a texture to a scene material, run
 * camera or protocol work under a lock, compute an exposure, attach device settings, record an id
 * in preferences, and forward a deferred result. Any kind outside 0 to 6 takes the last path.
 */
package app.audio

import android.content.Context
import app.ar.ConsumerAdapter
import app.ar.ErrorCallback
import app.ar.ModelCallback
import app.ar.TextureHolder
import app.device.DeviceInfoProvider
import app.dispatch.LambdaDispatcher
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import app.keys.KeyHolder
import app.listeners.ListenerCall
import app.pairs.BitmapListPair
import app.prefs.PrefKey
import app.prefs.PrefStore
import app.readers.UsbReaderState
import app.scene.SceneEntryItem
import app.scene.SceneNodeEntry
import app.services.ServiceHolder
import app.session.SessionConfig
import app.settings.DeviceSettings
import app.util.KeyFactory
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.R
import com.google.ar.sceneform.rendering.Texture
import com.solriza.planitearth.Asi6200Camera
import com.solriza.planitearth.ChunkedStreamReader
import com.solriza.planitearth.CombinedCondition
import com.solriza.planitearth.ExposureCalculator
import com.solriza.planitearth.MultiTaskCallable
import com.solriza.planitearth.ProtocolRunner
import com.solriza.planitearth.SaturnSensor
import com.solriza.planitearth.StreamConfig
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock

/** Several small callbacks in one class; [kind] picks which one runs. */
public class ActionCallback(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int
) : (Any?) -> Any? {

    /**
     * Builds the preference callback of kind 6 from an id, a key name and the key of the id set.
     */
    public constructor(holder: KeyHolder, first: String, second: String, third: PrefKey) : this(
        first, second, third, 6,
    )

    override fun invoke(value: Any?): Any? {
        return when (kind) {
            0 -> {
                val router = first as BluetoothScoRouter
                val config = second as SessionConfig
                val listener = third as ListenerCall
                val message = value as String
                // This kind returns Unit whatever start does, so callers get no result from it.
                router.start(config, listener)
                Unit
            }
            1 -> {
                val context = first as Context
                val entry = second as SceneNodeEntry
                val holder = third as TextureHolder
                val texture = value as Texture
                // Only the first part is used; an empty list throws IndexOutOfBoundsException, and
                // a parts list that is not an ArrayList throws ClassCastException.
                val firstPart = (entry.parts.items as ArrayList<*>)[0]

                val item = firstPart as SceneEntryItem
                // Material loading is asynchronous: the future is chained so the texture is
                // applied to the loaded material and the result goes to the model callback, while
                // a failure anywhere in the chain reaches ErrorCallback instead.
                val future = Material.builder()
                    .setSource(context, R.raw.sceneform_transparent_textured_material).build()
                val applied = future.thenApply { material -> LambdaDispatcher(texture, item, 8)(material) }
                val accepted = applied.thenAccept(ConsumerAdapter(ModelCallback(holder, 1), 8))
                accepted?.exceptionally(ErrorCallback(holder, 1))
                Unit
            }
            2 -> {
                val lock = first as ReentrantLock
                val camera = second as Asi6200Camera
                val task = third as MultiTaskCallable
                val cycleCancelled = value as () -> Any?
                lock.lock()
                // The lock is held for the whole exposure and released in finally even if it
                // throws; the value of the try expression is what invoke returns.
                try { camera.runExposure(MultiTaskCallable(task, cycleCancelled, 2)) } finally { lock.unlock() }
            }
            3 -> {
                val lock = first as ReentrantLock
                val runner = second as ProtocolRunner
                val task = third as MultiTaskCallable
                val cycleCancelled = value as () -> Any?
                lock.lock()
                try {
                    // Uses the same locking pattern as kind 2, but the wrapped step uses kind 4
                    // and runs under the procedure named frame.
                    runner.runProcedure("frame", step = MultiTaskCallable(task, cycleCancelled, 4))
                } finally { lock.unlock() }
            }
            4 -> {
                val sensor = first as SaturnSensor?
                val reader = second as ChunkedStreamReader?
                val next = third as () -> Any?
                val frameCancelled = value as () -> Any?
                val condition = CombinedCondition(frameCancelled, next, 1)
                // The sensor is tried first and a non-null result from it wins; the reader is
                // consulted only when there is no sensor or the sensor's calculation returns null.
                if (sensor != null) {
                    val axisFactor = sensor.axisFactor
                    val config = sensor.config
                    // requireNotNull throws IllegalArgumentException if the config lacks either
                    // value, so a half-filled config aborts the whole call.
                    val base64Size = requireNotNull(config.base64Size).toLong()
                    val storedIsoMax = requireNotNull(config.storedIsoMax).toLong()
                    val result = ExposureCalculator.calculate(21297, axisFactor, base64Size, storedIsoMax, BitmapListPair(sensor, condition, 7))
                    if (result != null) {
                        return result
                    }
                }
                // With neither source this kind returns null; otherwise the reader's calculation
                // result is returned, even if it is null.
                if (reader != null) {
                    val channels = reader.channels
                    val offset = reader.offset
                    val config = reader.storage as StreamConfig
                    val base64Size = requireNotNull(config.base64Size).toLong()
                    val storedIsoMax = requireNotNull(config.storedIsoMax).toLong()
                    ExposureCalculator.calculate(channels, offset, base64Size, storedIsoMax, BitmapListPair(reader, condition, 8))
                } else {
                    null
                }
            }
            5 -> {
                val holder = first as ServiceHolder
                val settings = second as DeviceSettings
                val context = third as Context
                val result = value as Void?
                holder.attach(settings, DeviceInfoProvider.fromContext(context))
                // A Void? argument can hold only null, so this kind returns null after attaching.
                result
            }
            6 -> {
                val id = first as String
                val keyName = second as String
                val idsKey = third as PrefKey
                val prefs = value as PrefStore
                val zero = 0L
                val countKey = KeyHolder.counterKey
                val lastKey = KeyHolder.lastKey
                var oldestKeyName = ""
                // When id is already the last stored id, the counter is left alone; the key entry
                // is only replaced when its stored name differs from keyName, and then id is
                // re-added to the id set.
                if ((UsbReaderState.read(prefs, lastKey, "") as String) == id) {
                    val existing = KeyHolder.find(prefs, id)
                    if (existing != null && existing.name != keyName) {
                        KeyHolder.remove(prefs, id)
                        // Copies the stored set before adding, so the value read from the store is
                        // not changed in place.
                        val set = HashSet(UsbReaderState.read(prefs, idsKey, HashSet<String>()) as Collection<String>)
                        set.add(id)
                        prefs.put(idsKey, set)
                    }
                } else {
                    var count = UsbReaderState.read(prefs, countKey, zero) as Long
                    // Eviction runs only when the counter is exactly 29. For example, a stored 29
                    // evicts one entry and drops the count to 28, and the writes below store 29
                    // again, so the counter holds at 29 while new ids keep arriving.
                    if (count + 1L == 30L) {
                        val storedCount = UsbReaderState.read(prefs, countKey, zero) as Long
                        var oldestSet: Set<*> = HashSet<Any?>()
                        var oldest: String? = null
                        // Find the smallest string held in any set-valued preference.
                        for (entry in prefs.all().entries) {
                            if (entry.value is Set<*>) {
                                for (candidate in (entry.value as Set<String>)) {
                                    // Only a strictly smaller candidate replaces the current one,
                                    // so among equal strings the first one found wins; the key
                                    // name of the set that holds the winner is kept for the
                                    // write-back.
                                    if (oldest == null || oldest.compareTo(candidate) > 0) {
                                        oldest = candidate
                                        oldestSet = entry.value as Set<*>
                                        oldestKeyName = (entry.key as PrefKey).name
                                    }
                                }
                            }
                        }
                        // The winner is removed from a copy of its set, which is written back
                        // under a key rebuilt from the remembered name.
                        val trimmed = HashSet(oldestSet)
                        trimmed.remove(oldest)
                        prefs.put(KeyFactory.of(oldestKeyName), trimmed)
                        count = storedCount - 1L
                        prefs.put(countKey, count)
                    }
                    val set = HashSet(UsbReaderState.read(prefs, idsKey, HashSet<String>()) as Collection<String>)
                    set.add(id)
                    prefs.put(idsKey, set)
                    // In this branch the counter grows by one whether or not the set already held
                    // id.
                    prefs.put(countKey, count + 1L)
                    prefs.put(lastKey, id)
                }
                null
            }
            else -> {
                // Every other kind completes listener: a CancellationException cancels it, any
                // other error fails it, and no error passes job.getCompleted() through transform. An
                // exception from transform goes to the caller, not to listener.
                val job = first as Deferred<*>
                val listener = second as CompletableDeferred<Any?>
                val transform = third as (Any?) -> Any?
                val error = value as Throwable?
                if (error != null) {
                    if (error !is CancellationException) {
                        listener.completeExceptionally(error)
                    } else {
                        listener.cancel(error)
                    }
                } else {
                    // getCompleted throws IllegalStateException if job has not completed, so this
                    // path relies on the callback running only after job finishes.
                    val result = transform.invoke(job.getCompleted())
                    listener.complete(result)
                }
                Unit
            }
        }
    }
}
