// Stand-in for the AMap Flutter map plugin's MyMethodCallHandler: a part of the map view that answers the
// method ids it registers.
package com.amap.flutter.map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public interface MyMethodCallHandler {
    void doMethodCall(MethodCall call, MethodChannel.Result result);

    String[] getRegisterMethodIdArray();
}
