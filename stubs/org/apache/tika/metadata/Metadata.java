// Stand-in for Apache Tika's Metadata: name/value pairs.
package org.apache.tika.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

public class Metadata {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void set(String name, String value) {
        values.put(name, value);
    }
}
