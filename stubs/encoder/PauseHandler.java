// Stand-in for CameraX's encoder input.
package encoder;

public interface PauseHandler {
}
