/*
 * Pairs a ParcelFileDescriptor with a FileInputStream so both can be passed and kept as one
 * immutable value.
 */
package com.solriza.planitearth;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;

public final class ParcelStreamPair {
    public final ParcelFileDescriptor descriptor;
    public final FileInputStream stream;

    public ParcelStreamPair(ParcelFileDescriptor descriptor, FileInputStream stream) {
        this.descriptor = descriptor;
        this.stream = stream;
    }
}
