// Stand-in for an R8-renamed library class that only RunnableDispatcher's kind 0 names: unwraps the value.
package B;

public final class n_2 {
    public static Object d(E.j0_2 data) {
        return data.value;
    }
}
