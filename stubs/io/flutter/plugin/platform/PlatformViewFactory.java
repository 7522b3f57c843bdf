// Stand-in for the Flutter embedding's PlatformViewFactory; creation arguments arrive as objects,
// so it takes no codec.
package io.flutter.plugin.platform;

import android.content.Context;

public abstract class PlatformViewFactory {
    public abstract PlatformView create(Context context, int viewId, Object args);
}
