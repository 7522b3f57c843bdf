// Stand-in for CameraX's VideoEncoderSession configure callback (R8-renamed V4.e_2): a failed configure releases the session.
package V4;

import java.util.function.BiConsumer;

public final class e_2 implements BiConsumer<Object, Throwable> {
    public final G.c_2 session;
    public final int kind;

    public e_2(G.c_2 session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void accept(Object value, Throwable error) {
        session.h = error == null ? i0.W_2.READY : i0.W_2.RELEASED;
    }
}
