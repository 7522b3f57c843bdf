// Stand-in for CameraX's option applier: puts one option entry into a config builder.
package plugin;

import capture.ConfigBuilder;
import java.util.Map;

public interface EntryApplier {
    void apply(ConfigBuilder builder, Map.Entry<?, ?> entry);
}
