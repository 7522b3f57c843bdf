// Stand-in for an R8-renamed library state holder (L5.p_2) whose setup operation stores a value and hands on to the next step.
package L5;

import kotlin.jvm.internal.Ref;

public final class p_2 {
    public Object c;

    public static void o(p_2 stream, Ref.ObjectRef<?> operation, A2.e_2 next) {
        stream.c = operation.element;
        next.a(stream);
    }
}
