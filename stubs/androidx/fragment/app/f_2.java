// Stand-in for androidx.fragment's (R8-renamed) animation-end callback: its effect info (c) and the operation (c.a) it completes.
package androidx.fragment.app;

public class f_2 {
    public final Info c;

    public f_2(Info c) {
        this.c = c;
    }

    public static class Info {
        public final Operation a;

        public Info(Operation a) {
            this.a = a;
        }
    }

    public interface Operation {
        void c(f_2 effect);
    }
}
