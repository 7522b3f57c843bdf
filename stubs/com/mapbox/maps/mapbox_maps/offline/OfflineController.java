// Stand-in for the Mapbox Flutter plug-in's offline controller: sends a style pack's load progress to its event sink.
package com.mapbox.maps.mapbox_maps.offline;

import com.mapbox.maps.StylePackLoadProgress;
import io.flutter.plugin.common.EventChannel;
import java.util.HashMap;
import java.util.Map;

public class OfflineController {
    public EventChannel.EventSink progressSink;

    public static void i(OfflineController controller, String id, StylePackLoadProgress progress) {
        if (controller.progressSink == null) return;
        Map<String, Object> event = new HashMap<>();
        event.put("id", id);
        event.put("completedResourceCount", progress.completedResourceCount);
        event.put("requiredResourceCount", progress.requiredResourceCount);
        controller.progressSink.success(event);
    }
}
