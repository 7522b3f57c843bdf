// Stand-in for AppGallery Connect's AGConnectServicesConfig: the client settings the app supplies
// at run time, kept per process.
package com.huawei.agconnect.config;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AGConnectServicesConfig {
    private static final AGConnectServicesConfig INSTANCE = new AGConnectServicesConfig();
    private final Map<String, String> params = new HashMap<>();

    public static AGConnectServicesConfig fromContext(Context context) {
        return INSTANCE;
    }

    public synchronized void setParam(String key, String value) {
        params.put(key, value);
    }

    public synchronized String getString(String key) {
        return params.get(key);
    }
}
