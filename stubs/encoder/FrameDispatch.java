// Stand-in for CameraX's EncodedDataImpl: one output buffer of a codec.
package encoder;

import android.media.MediaCodec;

public final class FrameDispatch {
    public final MediaCodec codec;
    public final int bufferIndex;
    public final MediaCodec.BufferInfo info;

    public FrameDispatch(MediaCodec codec, int bufferIndex, MediaCodec.BufferInfo info) {
        this.codec = codec;
        this.bufferIndex = bufferIndex;
        this.info = info;
    }
}
