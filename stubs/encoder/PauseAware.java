// Stand-in for CameraX's encoder input that can be switched inactive while paused.
package encoder;

public interface PauseAware extends PauseHandler {
    void setActive(boolean active);
}
