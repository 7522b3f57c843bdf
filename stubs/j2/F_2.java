// Stand-in for Media3's editing metrics helpers (R8-renamed j2.F_2): error-code table (f), input item infos (b), output item info (c).
package j2;

import android.media.metrics.MediaItemInfo;
import android.util.SparseIntArray;
import java.util.ArrayList;
import java.util.List;

public final class F_2 {
    public static final SparseIntArray f = new SparseIntArray();

    private F_2() {}

    public static List<Object> b(List<Object> items) {
        List<Object> infos = new ArrayList<>();
        for (Object item : items) {
            infos.add(item instanceof MediaItemInfo ? item : new MediaItemInfo.Builder().build());
        }
        return infos;
    }

    public static MediaItemInfo c(p0_2.Result result) {
        return new MediaItemInfo.Builder().build();
    }
}
