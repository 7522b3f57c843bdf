// Stand-in for CameraX camera2-pipe's GraphRequestProcessor: the request processor type its callers hold.
package androidx.camera.camera2.pipe.graph;

public class GraphRequestProcessor {
}
