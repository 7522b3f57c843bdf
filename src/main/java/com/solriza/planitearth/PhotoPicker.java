/*
 * Lets the user pick one photo through a system picker and reads the chosen content into memory.
 * pickPhoto stores the Flutter result in pendingResult and launches the first intent some app can
 * handle; readPhotoBytes then loads a returned Uri. pendingResult is cleared here only when no
 * picker starts, so whatever answers the activity result must clear it, or every later pick fails
 * with BUSY.
 */
package com.solriza.planitearth;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Manual photo pick: the system picker, then reading the picked photo. */
public final class PhotoPicker {
  public final Activity activity;

  public PhotoPicker(Activity activity) {
    this.activity = activity;
  }

  public MethodChannel.Result pendingResult;

  public final void pickPhoto(int requestCode, MethodChannel.Result result) {
    // Only one pick may be open; a second call is answered at once and leaves the stored result
    // alone.
    if (pendingResult != null) {
      result.error("BUSY", "A photo pick is already open", null);
      return;
    }
    pendingResult = result;
    List<Intent> attempts;
    // Request code 23073 offers the gallery first, then documents limited to images.
    if (requestCode == 23073) {
      Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      Intent documents = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      documents.addCategory(Intent.CATEGORY_OPENABLE);
      // The wildcard type together with the image MIME list still limits the document picker to
      // images.
      documents.setType("*/*");
      documents.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*"});
      attempts = CollectionsKt.listOf(new Intent[] {gallery, documents});
    } else {
      Intent documents = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      documents.addCategory(Intent.CATEGORY_OPENABLE);
      documents.setType("*/*");
      // Any other request code offers documents of any type.
      attempts = CollectionsKt.listOf(documents);
    }
    for (Intent intent : attempts) {
      try {
        activity.startActivityForResult(intent, requestCode);
        return;
      } catch (ActivityNotFoundException ignored) {
        // Try the next intent.
      }
    }
    // Cleared so the next pick is not refused as busy.
    pendingResult = null;
    result.error("NO_PICKER", "No app can pick a photo", null);
  }

  public final byte[] readPhotoBytes(Uri uri) throws IOException {
    Context context = activity;
    byte[] bytes;
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      // openInputStream can return null, which surfaces as IllegalStateException rather than
      // IOException.
      if (in == null) {
        throw new IllegalStateException("Cannot open " + uri);
      }
      bytes = ByteStreamsKt.readBytes(in);
    }
    int length = bytes.length;
    // The media-location permission exists only from API 29 and is only logged; the returned bytes
    // are the same either way.
    boolean location =
        Build.VERSION.SDK_INT >= 29
            && context.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    Log.i("ExifPhotoPick", "read " + uri + " (" + length + " B, mediaLocation=" + location + ")");
    return bytes;
  }

}
