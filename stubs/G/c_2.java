// Stand-in for CameraX's VideoEncoderSession (R8-renamed G.c_2): its state (h), request (g), futures and completers.
package G;

import java.util.concurrent.Executor;

public class c_2 {
    public final Object a;
    public final Executor b;
    public final Object c;
    public Object g;
    public Object h = i0.W_2.NOT_INITIALIZED;
    public Object i;
    public Object j;
    public Object k;
    public Object l;

    public c_2(Object encoderFactory, Executor sequentialExecutor, Object executor) {
        this.a = encoderFactory;
        this.b = sequentialExecutor;
        this.c = executor;
    }
}
