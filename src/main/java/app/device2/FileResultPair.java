/*
 * Stores two files together with a Flutter MethodChannel result as a PendingResult, holding the
 * three final fields with no behavior of its own.
 */
package app.device2;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import pending.PendingResult;

public final class FileResultPair implements PendingResult {
    public final File first;
    public final File second;
    public final MethodChannel.Result result;

    public FileResultPair(File file, File file2, MethodChannel.Result result) {
        this.first = file;
        this.second = file2;
        this.result = result;
    }
}
