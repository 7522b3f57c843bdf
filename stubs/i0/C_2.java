// Stand-in for CameraX's AudioStream callback (R8-renamed i0.C_2): whether the client is silenced.
package i0;

public class C_2 {
    public volatile boolean silenced;
}
