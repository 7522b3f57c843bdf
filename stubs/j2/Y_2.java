// Stand-in for Media3's frame-extraction listener (R8-renamed j2.Y_2).
package j2;

public interface Y_2 {
    void a(android.graphics.Bitmap frame, k1.o_2 status);
}
