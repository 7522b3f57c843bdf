/*
 * Scales the alpha of an encoded tile image by drawing it onto a fresh ARGB_8888 bitmap with a
 * translucent paint.
 */
package com.amap.flutter.map.overlays.tile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

/**
 * Re-encodes raster tile bytes as PNG with a simple opacity multiplier. A value >= 1.0
 * returns the input unchanged (no decode or re-encode). Null/empty input, decode
 * failure or encode failure also return the input unchanged.
 */
final class TileOpacity {
    /**
     * The private constructor leaves only the static method for callers.
     */
    private TileOpacity() {
    }

    public static byte[] apply(byte[] data, float opacity) {
        if (data == null || data.length == 0 || opacity >= 1f) return data;
        final Bitmap source = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (source == null) return data;
        final Bitmap result = Bitmap.createBitmap(
                source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // A negative opacity clamps to 0; for example 0.5 gives Math.round(127.5) = 128 as the
        // alpha.
        paint.setAlpha(Math.round(Math.max(0f, opacity) * 255f));
        new Canvas(result).drawBitmap(source, 0f, 0f, paint);
        // The source is recycled once drawn, and the result is recycled after compress, since only
        // the PNG bytes leave the method.
        source.recycle();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG keeps the alpha channel that was just applied; Android ignores the quality value for
        // PNG.
        final boolean ok = result.compress(Bitmap.CompressFormat.PNG, 100, out);
        result.recycle();
        if (!ok || out.size() == 0) return data;
        return out.toByteArray();
    }
}
