// Stand-in for a request client's request: tracked under its key.
package request;

public class Request {
    public final Object key;

    public Request(Object key) {
        this.key = key;
    }
}
