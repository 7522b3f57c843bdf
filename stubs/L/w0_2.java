// Stand-in for an R8-renamed library class that only RunnableDispatcher's kind 5 names: the target it holds.
package L;

public class w0_2 {
    public Object d;
}
