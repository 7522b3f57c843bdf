package media.source

import android.media.MediaPlayer
import player.PlayerHandle

/**
 * Represents a source of data in form of an url.
 */
data class UrlSource(val url: String, val isLocal: Boolean) : MediaSource {
    override fun applyTo(mediaPlayer: MediaPlayer) {
        mediaPlayer.setDataSource(url)
    }

    /**
     * Release comes first so the handle is attached to this url from a released state.
     */
    override fun prepare(player: PlayerHandle) {
        player.release()
        player.attach(this)
    }
}
