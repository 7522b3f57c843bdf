// Stand-in for the AMap Flutter map plugin's LogUtil: logs through android.util.Log.
package com.amap.flutter.map.utils;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {
    }

    public static void i(String className, String message) {
        Log.i("AMapFlutter_" + className, message);
    }

    public static void e(String className, String message, Throwable e) {
        Log.e("AMapFlutter_" + className, message, e);
    }
}
