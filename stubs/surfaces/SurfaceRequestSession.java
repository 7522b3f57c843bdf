// Stand-in for a CameraX video-capture internal: the session of one surface request, held as it is.
package surfaces;

public class SurfaceRequestSession {
}
