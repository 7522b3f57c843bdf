// Stand-in for the Mapbox common SDK's lifecycle monitor: tells an observer the monitoring state or its error.
package com.mapbox.common;

import java.util.Map;

public final class LifecycleMonitorAndroid {
    private LifecycleMonitorAndroid() {}

    public interface Observer {
        void onMonitoringStateChanged(LifecycleMonitoringState state, String error);
    }

    public static void d(Map.Entry<?, ?> entry, LifecycleMonitoringState state, String error) {
        Object observer = entry.getKey();
        if (observer instanceof Observer) ((Observer) observer).onMonitoringStateChanged(state, error);
    }
}
