// Stand-in for Media3's EditedMediaItem: a media item with the effects to apply.
package androidx.media3.transformer;

import androidx.media3.common.MediaItem;

public final class EditedMediaItem {
    private EditedMediaItem() {
    }

    public static final class Builder {
        public Builder(MediaItem mediaItem) {
        }

        public Builder setEffects(Effects effects) {
            return this;
        }

        public EditedMediaItem build() {
            return new EditedMediaItem();
        }
    }
}
