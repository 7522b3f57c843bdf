/*
 * Streams location fixes to the Flutter event sink as maps, giving GPS priority over other
 * providers. It records when the last GPS fix arrived and drops other fixes that arrive within
 * handler.gpsPriorityWindowMillis of it.
 */
package app.location

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.SystemClock

class ThrottledLocationListener(val handler: LocationStreamHandler) :
    LocationListener {
    var lastGpsTime: Long = 0

    override fun onLocationChanged(location: Location) {
        val now = SystemClock.elapsedRealtime()
        // Example: with a window of 5000 and a GPS fix at 10000, a network fix at 14000 is dropped
        // and one at 15001 is sent.
        val isGps = location.provider == LocationManager.GPS_PROVIDER

        // Non-GPS fixes are dropped while the last GPS fix is still recent enough.
        if (isGps) lastGpsTime = now
        else if (lastGpsTime != 0L && (now - lastGpsTime) <= handler.gpsPriorityWindowMillis) return

        handler.eventSink?.success(LocationStreamHandler.locationToMap(location))
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
