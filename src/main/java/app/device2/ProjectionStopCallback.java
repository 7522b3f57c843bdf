/*
 * Stops recording on the held ScreenRecordService whenever the MediaProjection it is registered on
 * reports that it has stopped.
 */
package app.device2;

import android.media.projection.MediaProjection;

import com.solriza.planitearth.ScreenRecordService;

public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final ScreenRecordService service;

    public ProjectionStopCallback(ScreenRecordService service) {
        this.service = service;
    }

    @Override
    public final void onStop() {
        this.service.stopRecording();
    }
}
