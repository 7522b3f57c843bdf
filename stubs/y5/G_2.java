// Stand-in for Media3's export result code holder (R8-renamed y5.G_2): read (g) and set (c).
package y5;

public final class G_2 {
    private int code;

    public int g() {
        return code;
    }

    public void c(int code) {
        this.code = code;
    }
}
