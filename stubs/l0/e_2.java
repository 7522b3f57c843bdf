// Stand-in for CameraX's AudioSource (R8-renamed l0.e_2): its state (g) and audio recording callback with executor (k, j).
package l0;

import java.util.concurrent.Executor;

public class e_2 {
    public enum State { CONFIGURED, STARTED, RELEASED }

    public State g = State.CONFIGURED;
    public Executor j;
    public Object k;
}
