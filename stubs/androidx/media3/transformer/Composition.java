// Stand-in for Media3's Composition: the items one export was started with.
package androidx.media3.transformer;

import java.util.Collections;
import java.util.List;

public final class Composition {
    public final List<EditedMediaItem> items;

    public Composition(List<EditedMediaItem> items) {
        this.items = Collections.unmodifiableList(items);
    }
}
