/*
 * Forwards one payload map to the Flutter side through the bridge's method channel when run,
 * choosing the method by mode. Mode 0 sends onRecordProgress, 1 sends onPreviewStopped, and any
 * other value sends onDeviceChange. The channel is read when the task runs, not when it is built.
 */
package app.device2;

import com.solriza.planitearth.AstroCameraBridge;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class EventDispatchTask implements Runnable {
    public final int mode;
    public final AstroCameraBridge bridge;
    public final Object payload;

    public EventDispatchTask(AstroCameraBridge bridge, Map map, int i) {
        this.mode = i;
        this.bridge = bridge;
        this.payload = map;
    }

    @Override
    public final void run() {
        MethodChannel methodChannel;
        switch (this.mode) {
            case 0: {
                // If the bridge has no channel at the moment the task runs, the event is dropped
                // with no retry, and the same holds in every branch.
                methodChannel = this.bridge.methodChannel;
                if (methodChannel != null) {
                    methodChannel.invokeMethod("onRecordProgress", this.payload);
                    return;
                }
                return;
            }
            case 1: {
                methodChannel = this.bridge.methodChannel;
                if (methodChannel != null) {
                    methodChannel.invokeMethod("onPreviewStopped", this.payload);
                    return;
                }
                return;
            }
            default: {
                methodChannel = this.bridge.methodChannel;
                if (methodChannel != null) {
                    methodChannel.invokeMethod("onDeviceChange", this.payload);
                    return;
                }
                return;
            }
        }
    }
}
