// Stand-in for Media3's Transformer: the video encoding engine is not rebuilt here, so every export
// ends in the listener's onError.
package androidx.media3.transformer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Transformer {
    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {
        }

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
        }
    }

    private final List<Listener> listeners;

    private Transformer(List<Listener> listeners) {
        this.listeners = listeners;
    }

    /**
     * Item and path are ignored, and onError runs before start returns; the library reports later,
     * on its looper thread.
     */
    public void start(EditedMediaItem item, String path) {
        ExportException error = new ExportException("No video encoder in this build");
        for (Listener listener : listeners) {
            listener.onError(new Composition(), new ExportResult(), error);
        }
    }

    public static final class Builder {
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder setVideoMimeType(String mimeType) {
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            return new Transformer(listeners);
        }
    }
}
