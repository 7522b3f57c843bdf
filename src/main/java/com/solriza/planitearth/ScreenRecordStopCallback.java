package com.solriza.planitearth;

import android.media.projection.MediaProjection;

/** Stops the recording when the media projection is stopped. */
public final class ScreenRecordStopCallback extends MediaProjection.Callback {
    public final ScreenRecordService service;
    public ScreenRecordStopCallback(ScreenRecordService service) { this.service = service; }
    /**
     * Runs when the projection ends, so the recording is stopped along with it.
     */
    @Override public final void onStop() { service.stopRecording(); }
}
