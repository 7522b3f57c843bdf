// Stand-in for the AMap Flutter map plugin's ConvertUtil: casts of channel arguments.
package com.amap.flutter.map.utils;

import java.util.Map;

public final class ConvertUtil {
    private ConvertUtil() {
    }

    public static Map<?, ?> toMap(Object o) {
        return (Map<?, ?>) o;
    }

    public static boolean toBoolean(Object o) {
        return (Boolean) o;
    }

    public static int toInt(Object o) {
        return ((Number) o).intValue();
    }

    public static float toFloat(Object o) {
        return ((Number) o).floatValue();
    }

    public static Object getKeyValueFromMapObject(Object o, String key) {
        return o instanceof Map ? ((Map<?, ?>) o).get(key) : null;
    }
}
