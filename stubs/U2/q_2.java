// Stand-in for CameraX's VideoEncoderSession configure lambda (R8-renamed U2.q_2): no video encoder exists here, so configuring fails.
package U2;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class q_2 implements CallbackToFutureAdapter.Resolver {
    public final G.c_2 session;
    public final Object surfaceRequest;
    public final p0.c_2 config;
    public final int kind;

    public q_2(G.c_2 session, Object surfaceRequest, p0.c_2 config, int kind) {
        this.session = session;
        this.surfaceRequest = surfaceRequest;
        this.config = config;
        this.kind = kind;
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        completer.setException(new IllegalStateException("No video encoder for " + config.a));
        return "ConfigureEncoder";
    }
}
