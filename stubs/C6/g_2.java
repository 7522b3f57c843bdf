// Stand-in for Media3's Transformer listener event (R8-renamed C6.g_2): tells each listener how the export ended.
package C6;

public final class g_2 {
    public final j2.p0_2 transformer;
    public final j2.p0_2.Result result;
    public final j2.S error;

    public g_2(j2.p0_2 transformer, j2.p0_2.Result result, j2.S error) {
        this.transformer = transformer;
        this.result = result;
        this.error = error;
    }
}
