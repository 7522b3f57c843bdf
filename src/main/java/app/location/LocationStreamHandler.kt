package app.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Streams location fixes to Dart while it listens, through a ThrottledLocationListener on the GPS
 * and network providers, and answers one-off requests through respond.
 */
@SuppressLint("MissingPermission")
class LocationStreamHandler(context: Context) : EventChannel.StreamHandler {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    var eventSink: EventChannel.EventSink? = null

    /** How long after a GPS fix the fixes of other providers are dropped. */
    var gpsPriorityWindowMillis = 10_000L
    var streamListener: ThrottledLocationListener? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        onCancel(null)
        eventSink = events
        val listener = ThrottledLocationListener(this)
        streamListener = listener
        for (provider in enabledProviders()) {
            locationManager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper())
        }
    }

    override fun onCancel(arguments: Any?) {
        streamListener?.let { locationManager.removeUpdates(it) }
        streamListener = null
        eventSink = null
    }

    /**
     * Answers with a last known fix no older than 30 seconds, else with the first fresh fix from
     * any enabled provider; with no provider enabled, or no fresh fix within 30 seconds, with a
     * LocationError.
     */
    fun respond(result: MethodChannel.Result) {
        val responded = AtomicBoolean(false)
        val listeners = ArrayList<LocationListener>()
        val providers = enabledProviders()
        if (providers.isEmpty()) {
            val error = LocationError("LOCATION_DISABLED", "No location provider is enabled")
            result.error(error.code, error.description, null)
            return
        }
        for (provider in providers) {
            val last = locationManager.getLastKnownLocation(provider) ?: continue
            if (isFresh(last, 30_000L)) {
                deliverLocation(responded, listeners, result, this, last)
                return
            }
        }
        for (provider in providers) {
            val listener = SingleLocationListener(responded, listeners, result, this)
            listeners.add(listener)
            locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
        }
        // Without a fresh fix within 30 seconds the request ends: its listeners are removed and it
        // is answered with a LocationError.
        Handler(Looper.getMainLooper()).postDelayed({
            if (responded.compareAndSet(false, true)) {
                for (listener in listeners) locationManager.removeUpdates(listener)
                listeners.clear()
                val error = LocationError("LOCATION_TIMEOUT", "No location fix within 30 seconds")
                result.error(error.code, error.description, null)
            }
        }, 30_000L)
    }

    /** GPS and network, where enabled; the passive provider would repeat their fixes. */
    fun enabledProviders(): List<String> =
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { locationManager.isProviderEnabled(it) }

    companion object {
        @JvmStatic
        fun isFresh(location: Location, maxAgeMillis: Long): Boolean =
            SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos <= maxAgeMillis * 1_000_000L

        /** Answers once: the first fix wins, and every listener of the request is removed. */
        @JvmStatic
        fun deliverLocation(
            responded: AtomicBoolean,
            listeners: ArrayList<LocationListener>,
            result: MethodChannel.Result,
            handler: LocationStreamHandler,
            location: Location,
        ) {
            if (!responded.compareAndSet(false, true)) return
            for (listener in listeners) handler.locationManager.removeUpdates(listener)
            listeners.clear()
            result.success(locationToMap(location))
        }

        @JvmStatic
        fun locationToMap(location: Location): Map<String, Any?> =
            mapOf(
                "latitude" to location.latitude,
                "longitude" to location.longitude,
                "accuracy" to location.accuracy.toDouble(),
                "altitude" to location.altitude,
                "speed" to location.speed.toDouble(),
                "bearing" to location.bearing.toDouble(),
                "time" to location.time,
                "provider" to location.provider,
            )
    }
}
