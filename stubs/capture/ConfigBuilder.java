// Stand-in for CameraX's capture config builder: its options by key.
package capture;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigBuilder {
    public final Map<Object, Object> options = new LinkedHashMap<>();
}
