// Stand-in for CameraX's EncoderCallback.
package encoder;

public interface StreamCallback {
    void onEncodeStart();

    void onEncodePaused();

    void onEncodedData(FrameDispatch data);
}
