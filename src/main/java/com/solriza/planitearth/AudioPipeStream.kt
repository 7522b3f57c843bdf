/*
 * Opens a 16-bit mono microphone recorder together with an OS pipe, so a caller gets a recorder
 * plus a read descriptor and a write stream from one constructor. If the recorder cannot be set
 * up, both pipe ends are closed before the error propagates. close() runs at most once, releasing
 * the pipe, stopping the recorder and freeing it unless keepRecord was set.
 */
package com.solriza.planitearth

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.ParcelFileDescriptor
import java.io.IOException

/**
 * 16 kHz mono PCM microphone recorder paired with a pipe: [source] is the
 * pipe's read end, [sink] its write end.
 */
class AudioPipeStream(
    @JvmField val controller: () -> Unit,
    @JvmField val listener: (Double) -> Any?,
) : AutoCloseable {
    @JvmField val source: ParcelFileDescriptor
    @JvmField val sink: ParcelFileDescriptor.AutoCloseOutputStream
    @JvmField val record: AudioRecord
    /**
     * When true, close() stops the recorder but leaves it unreleased, so the caller takes over
     * releasing it.
     */
    var keepRecord = false
    @Volatile @JvmField var closed = false

    init {
        val descriptors = ParcelFileDescriptor.createPipe()
        source = descriptors[0]
        sink = ParcelFileDescriptor.AutoCloseOutputStream(descriptors[1])
        record = try {
            val minimum = AudioRecord.getMinBufferSize(
                16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            // getMinBufferSize reports an unsupported format as a negative error code, so any
            // value of zero or below aborts here.
            if (minimum <= 0) throw IllegalStateException("Microphone format unavailable")
            // The buffer is at least 6400 bytes: at 16,000 samples per second and 2 bytes per
            // sample that is 200 ms of audio, or the platform minimum if that is larger.
            val audioRecord = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, 16_000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minimum, 1_600 * 4)
            )
            if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release()
                throw IllegalStateException("Microphone unavailable")
            }
            audioRecord
        } catch (error: Exception) {
            // Without this, a failed constructor would leak both pipe descriptors, since no object
            // is returned to close them.
            source.close(); sink.close(); throw error
        }
    }

    override fun close() {
        // The volatile flag lets a second call, even from another thread, return without closing
        // anything twice.
        if (closed) return
        closed = true
        try { source.close() } catch (_: IOException) {}
        try { sink.close() } catch (_: IOException) {}
        // stop() throws IllegalStateException if the recorder was never started, which is ignored
        // here.
        try { record.stop() } catch (_: IllegalStateException) {}
        if (!keepRecord) record.release()
    }
}
