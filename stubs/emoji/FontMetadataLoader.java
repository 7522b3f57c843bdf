// Stand-in for emoji2's font-request metadata loader: loads on its executor; no font is fetched here, so a load fails.
package emoji;

import java.util.concurrent.Executor;

public class FontMetadataLoader {
    public final Object lock = new Object();
    public Executor executor;

    public void load(LoadCallbackAdapter callback) {
        Executor run;
        synchronized (lock) {
            run = executor;
        }
        run.execute(() -> callback.onFailed(new RuntimeException("No emoji font could be fetched")));
    }
}
