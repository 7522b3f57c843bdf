// Stand-in for the Mapbox common SDK's lifecycle monitoring state.
package com.mapbox.common;

public enum LifecycleMonitoringState {
    STARTED, STOPPED
}
