// Stand-in for CameraX's merged callbacks (R8-renamed c6.r_2): kind 20 ends a Recorder's encoder session setup.
package c6;

import java.util.function.BiConsumer;

public final class r_2 implements BiConsumer<Object, Throwable> {
    public final int a;
    public final Object b;
    public final Object c;
    public final boolean d;

    public r_2(int kind, Object b, Object c, boolean d) {
        this.a = kind;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    public r_2(Object c, int kind) {
        this(kind, null, c, false);
    }

    @Override
    public void accept(Object value, Throwable error) {
        if (error != null) android.util.Log.w("Recorder", "VideoEncoder setup failed", error);
    }
}
