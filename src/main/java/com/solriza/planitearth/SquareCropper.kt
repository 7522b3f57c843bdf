/*
 * Makes a centred square copy of a photo or video next to the source file and reports its path
 * through a Flutter result. A non-empty earlier output is reused at once; otherwise the work
 * writes to a .part file first. Images are cropped on a new thread by CameraTask, and
 * videos go to a Media3 Transformer whose listener receives both file names and the result.
 */
package com.solriza.planitearth

import android.media.MediaMetadataRetriever
import android.net.Uri

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Crop
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.Transformer

import io.flutter.plugin.common.MethodChannel

import java.io.File

object SquareCropper {
    fun cropToSquare(
        activity: MainActivity,
        file: File,
        video: Boolean,
        result: MethodChannel.Result
    ) {
        val output = File(file.parentFile, "${file.nameWithoutExtension}_square" +
            (if (video) ".mp4" else ".jpg"))
        if (output.isFile && output.length() > 0)
            return result.success(output.path)
        val temporaryOutput = File(file.parentFile,
            "${output.nameWithoutExtension}.part.${output.name.substringAfterLast('.', "")}").apply {
            delete()
        }
        if (!video) {
            Thread(CameraTask(file, temporaryOutput, output, result, 4)).start()
            return
        }
        try {
            val meta = MediaMetadataRetriever()
            val (width, height) = try {
                meta.setDataSource(file.path)
                val videoWidth = checkNotNull(
                    meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)).toInt()
                val videoHeight = checkNotNull(
                    meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)).toInt()
                val rotation =
                    meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                        ?.toInt() ?: 0
                // A 90 or 270 degree rotation swaps the stored sides, so the crop works in
                // displayed orientation.
                if (rotation % 180 == 0) videoWidth to videoHeight
                else videoHeight to videoWidth
            } finally {
                meta.release()
            }
            // Crop takes normalised coordinates from -1 to 1, so only the longer axis shrinks: for
            // 1920 by 1080, scaleX is 0.5625 and the centre 1080 columns remain.
            val scaleX = if (width > height) height.toFloat() /
                width else 1f
            val scaleY = if (height > width) width.toFloat() /
                height else 1f
            val source = MediaItem.fromUri(Uri.fromFile(file))
            val edited = EditedMediaItem.Builder(source)
                .setEffects(Effects(emptyList(),
                    listOf(Crop(-scaleX, scaleX, -scaleY, scaleY))))
                .build()
            val options = Transformer.Builder(activity)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .addListener(PendingFileResult(temporaryOutput,
                    output, result))
            options.build().start(edited, temporaryOutput.path)
        } catch (error: Throwable) {
            temporaryOutput.delete()
            result.error("SQUARE_CROP_FAILED", error.message, null)
        }
    }
}
