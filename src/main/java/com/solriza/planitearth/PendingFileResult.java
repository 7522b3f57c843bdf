package com.solriza.planitearth;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import listeners.TaskListener;

/** A source file, a destination file and the channel reply that belongs to them. */
public final class PendingFileResult implements TaskListener {
    public final File sourceFile;
    public final File destFile;
    /**
     * Reply for the channel call about this file pair; a Flutter Result takes only one reply.
     */
    public final MethodChannel.Result resultCallback;

    public PendingFileResult(File sourceFile, File destFile, MethodChannel.Result resultCallback) {
        this.sourceFile = sourceFile;
        this.destFile = destFile;
        this.resultCallback = resultCallback;
    }
}
