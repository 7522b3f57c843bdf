/*
 * Feeds a byte array to MediaPlayer through BytesMediaDataSource. Only applyTo works; prepare, the
 * PlayerHandle path, always throws.
 */
package media.source

import android.media.MediaPlayer
import player.PlayerHandle

/**
 * Represents a source of data in form of [ByteArray].
 */
data class BytesSource(val dataSource: BytesMediaDataSource) : MediaSource {
    constructor(bytes: ByteArray) : this(BytesMediaDataSource(bytes))

    override fun applyTo(mediaPlayer: MediaPlayer) {
        mediaPlayer.setDataSource(dataSource)
    }

    override fun prepare(player: PlayerHandle) {
        throw IllegalStateException("Bytes sources are not supported on LOW_LATENCY mode yet.")
    }
}
