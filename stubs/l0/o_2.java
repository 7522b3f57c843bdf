// Stand-in for CameraX's audio source holding an AudioStream (R8-renamed l0.o_2, stream in g).
package l0;

public class o_2 {
    public final Stream g;

    public o_2(android.media.AudioRecord record) {
        this.g = new Stream(record);
    }

    /** CameraX's AudioStreamImpl: the AudioRecord (a), started flag (d), callback and executor (h, i), recording callback (k). */
    public static final class Stream {
        public final android.media.AudioRecord a;
        public final java.util.concurrent.atomic.AtomicBoolean d = new java.util.concurrent.atomic.AtomicBoolean();
        public final java.util.concurrent.atomic.AtomicBoolean released = new java.util.concurrent.atomic.AtomicBoolean();
        public Object h;
        public java.util.concurrent.Executor i;
        public android.media.AudioManager.AudioRecordingCallback k;

        Stream(android.media.AudioRecord a) {
            this.a = a;
        }

        /** Checks that the stream is not released. */
        public void a() {
            if (released.get()) throw new IllegalStateException("AudioStream has been released.");
        }
    }
}
