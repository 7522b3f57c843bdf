/*
 * Draws decoded JPEG frames onto a Flutter texture surface and refuses frames once the texture is
 * disposed.
 */
package com.solriza.planitearth

import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Rect
import android.view.Surface

import io.flutter.view.TextureRegistry

/** One preview frame per call: decode the JPEG and draw it onto the producer's surface. */
class SurfaceFrameRenderer(val producer: TextureRegistry.SurfaceProducer) {
    /**
     * FILTER_BITMAP_FLAG gives filtered scaling, because every frame is stretched to the surface
     * size.
     */
    val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    val dstRect = Rect()

    /** Set by the channel handler on dispose so queued frames are refused. */
    @Volatile var released: Boolean = false

    /** Decode [jpeg] into [surface]. False on a released or invalid surface, or an undecodable frame. */
    fun drawJpeg(jpeg: ByteArray, surface: Surface): Boolean {
        if (released || !surface.isValid) return false
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return false
        // May have been released while this frame decoded, so check again.
        if (released || !surface.isValid) return false
        val canvas = surface.lockHardwareCanvas()
        try {
            // The bitmap is scaled to fill the whole canvas, so its aspect ratio is not preserved.
            dstRect.set(0, 0, canvas.width, canvas.height)
            canvas.drawBitmap(bitmap, null, dstRect, paint)
        } finally {
            // The canvas is unlocked and posted in finally, so a failed draw does not leave the
            // surface locked.
            surface.unlockCanvasAndPost(canvas)
        }
        return true
    }
}
