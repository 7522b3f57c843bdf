/*
 * Lets a Flutter method call open a system picker and later read the chosen content. pickPhoto
 * stores the MethodChannel.Result as pendingResult, allowing one pick at a time, and starts the
 * first Intent some app can handle. The stored result is released here only when no picker exists,
 * so the activity-result handler must answer and clear it. readBytes loads the whole stream from
 * the content resolver and logs its size and whether media-location permission is granted.
 */
package app.device2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import kotlin.collections.CollectionsKt;

import io.flutter.plugin.common.MethodChannel;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public final class PhotoPicker {
    public final Activity activity;
    /**
     * Non-null while a pick is open; a second call meanwhile gets a BUSY error and leaves the
     * first untouched.
     */
    public MethodChannel.Result pendingResult;

    public PhotoPicker(Activity activity) {
        this.activity = activity;
    }

    public final void pickPhoto(int requestCode, MethodChannel.Result result) {
        if (this.pendingResult != null) {
            result.error("BUSY", "A photo pick is already open", null);
            return;
        }
        this.pendingResult = result;
        // This request code asks for an image; any other accepts any document.
        Iterator iterator = (requestCode == 23073 ? CollectionsKt.listOf(new Intent[]{new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI), new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("*/*").putExtra("android.intent.extra.MIME_TYPES", new String[]{"image/*"})}) : CollectionsKt.listOf(new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("*/*"))).iterator();
        // Tries candidates in order. The first one that starts returns immediately and keeps
        // pendingResult, while ActivityNotFoundException moves on to the next. For the image code,
        // a gallery PICK comes before OPEN_DOCUMENT filtered to images.
        while (iterator.hasNext()) {
            try {
                this.activity.startActivityForResult((Intent) iterator.next(), requestCode);
                return;
            } catch (ActivityNotFoundException ignored) {
            }
        }
        // Cleared before answering so the next call is not rejected as BUSY.
        this.pendingResult = null;
        result.error("NO_PICKER", "No app can pick a photo", null);
    }

    /**
     * Reads the entire content into memory; a null stream from the resolver becomes
     * IllegalStateException.
     */
    public final byte[] readBytes(Uri uri) throws IOException {
        Activity activity = this.activity;
        InputStream openInputStream = activity.getContentResolver().openInputStream(uri);
        if (openInputStream == null) {
            throw new IllegalStateException("Cannot open " + uri);
        }
        byte[] bytes;
        try {
            bytes = ByteStreamsKt.readBytes(openInputStream);
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(openInputStream, e);
            }
        }
        openInputStream.close();
        int length = bytes.length;
        // The permission exists only from API 29, so older devices report false; the value is only
        // logged.
        boolean mediaLocation = Build.VERSION.SDK_INT >= 29 && activity.checkSelfPermission("android.permission.ACCESS_MEDIA_LOCATION") == 0;
        Log.i("ExifPhotoPick", "read " + uri + " (" + length + " B, mediaLocation=" + mediaLocation + ")");
        return bytes;
    }
}
