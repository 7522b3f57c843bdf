// Stand-in for Apache Tika's ExternalParser: its lambda (c) that reads an external tool's output into metadata ("name: value" lines).
package org.apache.tika.parser.external;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.apache.tika.metadata.Metadata;

public class ExternalParser {
    public static void c(ExternalParser parser, InputStream stream, Metadata metadata) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon > 0) metadata.set(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        } catch (java.io.IOException ignored) {
            // The tool's output ended early; what was read stays.
        }
    }
}
