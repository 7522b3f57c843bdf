// Stand-in for an R8-renamed library class that only RunnableDispatcher's kind 0 names: the one method it calls.
package R;

public interface p_2 {
    void d(Object value, int id);
}
