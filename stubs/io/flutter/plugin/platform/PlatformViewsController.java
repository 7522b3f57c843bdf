// Stand-in for the Flutter embedding's PlatformViewsController: keeps the registered factories,
// and createView plays Dart's creation of a platform view of a registered type.
package io.flutter.plugin.platform;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController {
    public final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final PlatformViewRegistry registry = (viewTypeId, factory) -> {
        if (factories.containsKey(viewTypeId)) return false;
        factories.put(viewTypeId, factory);
        return true;
    };

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public PlatformView createView(Context context, String viewType, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
        return factory.create(context, viewId, args);
    }
}
