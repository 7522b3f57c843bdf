// Stand-in for CameraX's Timebase: the clock a frame timestamp is taken from.
package timing;

public enum InputTimebase {
    UPTIME,
    REALTIME
}
