// Stand-in for the Firebase plugins' pigeon request/reply value (R8-renamed T5.g_2).
package T5;

public final class g_2 {
    public final Object a;

    public g_2(Object a) {
        this.a = a;
    }
}
