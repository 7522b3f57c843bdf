// Stand-in for CameraX's EncoderCallback.
package encoder;

public interface StreamCallback {
    void onEncodeStart();

    void onEncodedData(FrameDispatch data);
}
