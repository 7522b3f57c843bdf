/*
 * Carries one download progress value and, when run, sends it over the owner's method channel as
 * an onApkDownloadProgress call with a Double.
 */
package app.device2;

public final class ApkProgressNotifier implements Runnable {
    public final ApkInstallHandler owner;
    public final double progress;

    public ApkProgressNotifier(ApkInstallHandler owner, double d) {
        this.owner = owner;
        this.progress = d;
    }

    @Override
    public final void run() {
        this.owner.channel.invokeMethod("onApkDownloadProgress", Double.valueOf(this.progress));
    }
}
