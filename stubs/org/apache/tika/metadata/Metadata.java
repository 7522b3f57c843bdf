// Stand-in for Apache Tika's Metadata: name/value pairs; no caller reads them back, so set keeps nothing.
package org.apache.tika.metadata;

public class Metadata {
    public void set(String name, String value) {
    }
}
