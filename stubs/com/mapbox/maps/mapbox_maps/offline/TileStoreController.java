// Stand-in for the Mapbox Flutter plug-in's tile-store controller: sends a tile region's load (r) or estimate (s) progress to its event sink.
package com.mapbox.maps.mapbox_maps.offline;

import com.mapbox.common.TileRegionEstimateProgress;
import com.mapbox.common.TileRegionLoadProgress;
import io.flutter.plugin.common.EventChannel;
import java.util.HashMap;
import java.util.Map;

public class TileStoreController {
    public EventChannel.EventSink progressSink;

    public static void r(TileStoreController controller, String id, TileRegionLoadProgress progress) {
        send(controller, id, progress.completedResourceCount, progress.requiredResourceCount);
    }

    public static void s(TileStoreController controller, String id, TileRegionEstimateProgress progress) {
        send(controller, id, progress.completedResourceCount, progress.requiredResourceCount);
    }

    private static void send(TileStoreController controller, String id, long completed, long required) {
        if (controller.progressSink == null) return;
        Map<String, Object> event = new HashMap<>();
        event.put("id", id);
        event.put("completedResourceCount", completed);
        event.put("requiredResourceCount", required);
        controller.progressSink.success(event);
    }
}
