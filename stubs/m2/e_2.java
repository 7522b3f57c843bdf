// Stand-in for an R8-renamed library class that only RunnableDispatcher's kind 5 names: the one method it calls.
package m2;

public interface e_2 {
    void j(int what, Object obj);
}
