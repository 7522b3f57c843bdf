// Stand-in for CameraX's Recorder (R8-renamed i0.I_2): the fields its surface-request task reads and sets.
package i0;

import java.util.concurrent.Executor;

public class I_2 {
    public G.c_2 e0;
    public Object f0;
    public Object e;
    public Executor d;
    public Object c;
    public Object E;
    public Object v;
    public boolean m0;
    public boolean inProgressRecording;

    /** True while a persistent recording is in progress. */
    public boolean s() {
        return inProgressRecording;
    }

    /** The current value of an observable (here the value itself). */
    public static Object o(Object observable) {
        return observable;
    }
}
