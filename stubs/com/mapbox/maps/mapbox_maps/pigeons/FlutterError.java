// Stand-in for the Mapbox Flutter plugin's generated FlutterError: an error with a channel code,
// message and details.
package com.mapbox.maps.mapbox_maps.pigeons;

public class FlutterError extends Throwable {
    private final String code;
    private final Object details;

    public FlutterError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    public String getCode() {
        return code;
    }

    public Object getDetails() {
        return details;
    }
}
