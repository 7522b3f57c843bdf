/*
 * Transformer listener that finishes one export. On completion it moves the written file to its
 * destination name and replies with that path. On error it deletes the written file and replies
 * with an error, so each callback sends exactly one reply.
 */
package com.solriza.planitearth;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import androidx.media3.transformer.Composition;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

/** A source file, a destination file and the channel reply that belongs to them. */
public final class PendingFileResult implements Transformer.Listener {
    public final File sourceFile;
    public final File destFile;
    public final MethodChannel.Result resultCallback;

    public PendingFileResult(File sourceFile, File destFile, MethodChannel.Result resultCallback) {
        this.sourceFile = sourceFile;
        this.destFile = destFile;
        this.resultCallback = resultCallback;
    }

    /** The finished .part file takes the final name, whose path is the reply. */
    @Override
    public void onCompleted(Composition composition, ExportResult exportResult) {
        // renameTo reports failure by returning false rather than throwing; the source is then
        // deleted, so no partial file is left behind.
        if (sourceFile.renameTo(destFile)) {
            resultCallback.success(destFile.getPath());
        } else {
            sourceFile.delete();
            resultCallback.error("SQUARE_CROP_FAILED", "Could not rename " + sourceFile.getName(), null);
        }
    }

    @Override
    public void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
        // The partial output is removed before the error reply, whose message may be null.
        sourceFile.delete();
        resultCallback.error("SQUARE_CROP_FAILED", exportException.getMessage(), null);
    }
}
