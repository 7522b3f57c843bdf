package com.solriza.planitearth

import io.flutter.plugin.common.EventChannel

/**
 * EventChannel stream handler for live frame events.
 *
 * Stores the Flutter `EventSink` on the controller when the stream is
 * subscribed; on cancel clears it and stops the session.
 */
class FrameStreamHandler(val owner: CameraController) :
    EventChannel.StreamHandler {
    /**
     * A new subscription replaces any earlier sink.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        owner.eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        // The sink is cleared first, so the controller has no sink while the session stops.
        owner.eventSink = null
        owner.stopSession()
    }
}
