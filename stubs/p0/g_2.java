// Stand-in for Media3's preload failure (R8-renamed p0.g_2): the content id and its error.
package p0;

public final class g_2 {
    public final String a;
    public final Throwable b;

    public g_2(String a, Throwable b) {
        this.a = a;
        this.b = b;
    }
}
