/*
 * Finishes a screen capture: once PixelCopy reports its result, encodes the copied bitmap as PNG,
 * posts a SuccessReplyRunnable carrying the bytes, or null, with the call's result to the UI
 * thread, and then stops the handler thread passed in.
 */
package com.solriza.planitearth;

import android.graphics.Bitmap;
import android.os.HandlerThread;
import android.view.PixelCopy;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;

public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {
    public final Bitmap bitmap;
    public final MainActivity activity;
    public final HandlerThread thread;
    public final MethodChannel.Result result;

    public PixelCopyCallback(Bitmap bitmap, MainActivity activity, HandlerThread thread, MethodChannel.Result result) {
        this.bitmap = bitmap;
        this.activity = activity;
        this.thread = thread;
        this.result = result;
    }

    @Override
    public void onPixelCopyFinished(int copyResult) {
        Bitmap bmp = this.bitmap;
        MainActivity mainActivity = this.activity;
        HandlerThread ht = this.thread;
        MethodChannel.Result result = this.result;
        byte[] png = null;
        MainActivity mainActivity2 = mainActivity;
        // 0 is PixelCopy.SUCCESS; any other code skips encoding and replies with null.
        if (copyResult == 0) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                png = baos.toByteArray();
            }
            catch (Throwable throwable) {
                png = null;
            }
        }
        mainActivity2.runOnUiThread(new SuccessReplyRunnable(result, png, 1));
        // quitSafely lets messages already queued on the thread run before it stops.
        ht.quitSafely();
    }
}
