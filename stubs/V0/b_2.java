// Stand-in for DataStore's mutable preferences (R8-renamed V0.b_2): asMap (a), set (e), remove (d).
package V0;

import java.util.LinkedHashMap;
import java.util.Map;

public final class b_2 {
    private final Map<e_2, Object> values = new LinkedHashMap<>();

    public Map<e_2, Object> a() {
        return new LinkedHashMap<>(values);
    }

    public void e(e_2 key, Object value) {
        values.put(key, value);
    }

    public void d(e_2 key) {
        values.remove(key);
    }
}
