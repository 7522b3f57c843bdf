/*
 * Answers a one-shot location request on a Flutter MethodChannel from the fixes it receives that
 * are fresh enough. Each fresh fix goes to LocationStreamHandler.deliverLocation together with the
 * shared responded flag, listener list and result.
 */
package app.location

import android.location.Location
import android.location.LocationListener
import android.os.Bundle

import io.flutter.plugin.common.MethodChannel

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class SingleLocationListener(
    val responded: AtomicBoolean,
    val listeners: ArrayList<LocationListener>,
    val result: MethodChannel.Result,
    val handler: LocationStreamHandler
) : LocationListener {
    /**
     * Stale fixes are ignored, so the request keeps waiting for a later callback.
     */
    override fun onLocationChanged(location: Location) {
        // Only fixes no older than 30 seconds answer the request.
        if (LocationStreamHandler.isFresh(location, 30_000L)) {
            LocationStreamHandler.deliverLocation(responded, listeners, result, handler, location)
        }
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
