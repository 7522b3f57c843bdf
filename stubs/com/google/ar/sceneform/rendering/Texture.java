// Stand-in for Sceneform's Texture: built from a bitmap; nothing is rendered.
package com.google.ar.sceneform.rendering;

import android.graphics.Bitmap;
import java.util.concurrent.CompletableFuture;

public class Texture {
    private Texture() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Bitmap bitmap;

        public Builder setSource(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        /**
         * Here the future is already complete; Sceneform completes it once loading finishes.
         */
        public CompletableFuture<Texture> build() {
            if (bitmap == null) {
                CompletableFuture<Texture> failed = new CompletableFuture<>();
                failed.completeExceptionally(new IllegalStateException("No texture source"));
                return failed;
            }
            return CompletableFuture.completedFuture(new Texture());
        }
    }
}
