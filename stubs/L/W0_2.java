// Stand-in for CameraX's SurfaceRequest (R8-renamed L.W0_2): size (b), dynamic range (c), frame rate (d), its surface future (h.b).
package L;

import android.util.Range;
import android.util.Size;
import java.util.concurrent.CompletableFuture;

public final class W0_2 {
    public final Size b;
    public final Object c;
    public final Range<Integer> d;
    public final SurfaceFuture h = new SurfaceFuture();

    public W0_2(Size b, Object c, Range<Integer> d) {
        this.b = b;
        this.c = c;
        this.d = d;
    }

    public static final class SurfaceFuture {
        public final CompletableFuture<Object> b = new CompletableFuture<>();
    }
}
