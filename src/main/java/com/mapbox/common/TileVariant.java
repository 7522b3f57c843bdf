package com.mapbox.common;

import com.mapbox.bindgen.RecordUtils;

import java.io.Serializable;
import java.util.Objects;

/**
 * Value type keyed by domain, dataset and version. equals and hashCode read the same three fields,
 * so a field added to one must be added to the other, or equal objects could hash differently.
 */
public class TileVariant implements Serializable {
    private final TileDataDomain domain;
    private final String dataset;
    private final String version;

    public TileVariant(TileDataDomain tileDataDomain, String dataset, String version) {
        this.domain = tileDataDomain;
        this.dataset = dataset;
        this.version = version;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain TileVariant.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TileVariant tileVariant = (TileVariant) obj;
        if (!Objects.equals(this.domain, tileVariant.domain)) {
            return false;
        }
        if (!Objects.equals(this.dataset, tileVariant.dataset)) {
            return false;
        }
        return Objects.equals(this.version, tileVariant.version);
    }

    public String getDataset() {
        return this.dataset;
    }

    public TileDataDomain getDomain() {
        return this.domain;
    }

    public String getVersion() {
        return this.version;
    }

    public int hashCode() {
        return Objects.hash(new Object[]{this.domain, this.dataset, this.version});
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("domain: ");
        sb.append(RecordUtils.fieldToString(this.domain));
        sb.append(", ");
        sb.append("dataset: ");
        a_2.z(this.dataset, sb, ", version: ");
        return a_2.h(this.version, sb, "]");
    }

    static {
        // Runs the common SDK initializer the first time this class is loaded, before any instance
        // is built.
        BaseMapboxInitializer.init(MapboxSDKCommonInitializerImpl.class);
    }
}
