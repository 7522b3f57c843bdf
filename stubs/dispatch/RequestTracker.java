// Stand-in for a request client's request tracker: the key a request is tracked under.
package dispatch;

import request.Request;

public final class RequestTracker {
    private RequestTracker() {}

    public static Object keyOf(Request request) {
        return request == null ? null : request.key;
    }
}
