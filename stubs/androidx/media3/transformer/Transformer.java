// Stand-in for Media3's Transformer: the video engine is not rebuilt here, so every export ends in onError.
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Transformer {
    /** Told on the thread that built the transformer how an export ended. */
    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {
        }

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
        }
    }

    private final List<Listener> listeners;
    private final Looper looper;

    private Transformer(List<Listener> listeners, Looper looper) {
        this.listeners = listeners;
        this.looper = looper;
    }

    public void start(EditedMediaItem editedMediaItem, String path) {
        if (Looper.myLooper() != looper) {
            throw new IllegalStateException("Transformer is accessed on the wrong thread.");
        }
        Composition composition = new Composition(Collections.singletonList(editedMediaItem));
        ExportException failure = new ExportException("No video encoder available to export " + path);
        ExportResult result = new ExportResult(failure);
        new Handler(looper).post(() -> {
            for (Listener listener : listeners) {
                listener.onError(composition, result, failure);
            }
        });
    }

    public static final class Builder {
        private final List<Listener> listeners = new ArrayList<>();
        private String videoMimeType;

        public Builder(Context context) {
        }

        public Builder setVideoMimeType(String videoMimeType) {
            this.videoMimeType = videoMimeType;
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            Looper looper = Looper.myLooper();
            return new Transformer(new ArrayList<>(listeners), looper != null ? looper : Looper.getMainLooper());
        }
    }
}
