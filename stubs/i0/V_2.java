// Stand-in for CameraX's VideoEncoderSession completer lambdas (R8-renamed i0.V_2): kind 0 keeps the release completer, 1 the ready one.
package i0;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class V_2 implements CallbackToFutureAdapter.Resolver {
    public final G.c_2 session;
    public final int kind;

    public V_2(G.c_2 session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        if (kind == 0) session.j = completer;
        else session.l = completer;
        return "VideoEncoderSession" + kind;
    }
}
