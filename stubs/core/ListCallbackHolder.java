// Stand-in for a holder of a list callback: its listener gets the list or the error.
package core;

import java.util.List;

public class ListCallbackHolder {
    public final Listener listener;

    public ListCallbackHolder(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onError(Throwable error);

        void onResult(List<?> items);
    }
}
