/*
 * Holds one progress value fixed at construction and, when run, invokes onApkDownloadProgress on
 * the updater's channel with that value boxed as a Double.
 */
package com.solriza.planitearth;

/**
 * 向 Dart 上报 APK 下载进度。
 */
public final class ApkProgressTask implements Runnable {
    public final ApkUpdater updater;
    public final double progress;

    @Override
    public final void run() {
        this.updater.channel.invokeMethod("onApkDownloadProgress", Double.valueOf(this.progress));
    }

    public ApkProgressTask(ApkUpdater updater, double progress) {
        this.updater = updater;
        this.progress = progress;
    }
}
