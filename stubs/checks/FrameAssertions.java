// Stand-in for CameraX's Preconditions.checkState.
package checks;

public final class FrameAssertions {
    private FrameAssertions() {}

    public static void check(String message, boolean condition) {
        if (!condition) throw new IllegalStateException(message);
    }
}
