// Stand-in for an R8-renamed library class that only RunnableDispatcher's kind 0 names: the value it carries.
package E;

public final class j0_2 {
    public final Object value;

    public j0_2(Object value) {
        this.value = value;
    }
}
