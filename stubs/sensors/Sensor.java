// Stand-in for a CameraX video-capture internal: the source that a surface request marks as started.
package sensors;

public class Sensor {
    public boolean started;
}
