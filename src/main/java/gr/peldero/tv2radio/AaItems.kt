package gr.peldero.tv2radio

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes

/**
 * Builds the Android Auto browse tree items.
 *
 * Station rows carry the frequency, locality and quality mark as subtitle,
 * the category as genre, and the logo as artwork when one is set.
 */
object AaItems {
    const val RADIO_PREFIX = "radio:"

    /** One playable station row. [base] is the server to stream from. */
    fun station(s: Station, base: String, hq: Boolean): MediaItem {
        // Fall back to the area when no place is given.
        val locality = s.place.ifBlank { s.area }
        val hqMark = if (hq) "" else ""
        val subtitle = listOfNotNull(
            StationFilter.formatFrequency(s.frequency),
            locality,
            hqMark
        ).joinToString("")

        val md = MediaMetadata.Builder()
            .setTitle(s.name)
            .setArtist(subtitle)
            .setGenre(s.category)
            .setIsBrowsable(false)
            .setIsPlayable(true)

        if (s.logo.isNotBlank()) {
            md.setArtworkUri(Uri.parse(s.logo))
        }

        return MediaItem.Builder()
            .setMediaId(RADIO_PREFIX + s.id)
            .setUri(Api.streamUrl(s.id, hq, base))
            .setMimeType(MimeTypes.AUDIO_MPEG)
            .setMediaMetadata(md.build())
            .build()
    }

    /** A browsable folder row. */
    fun folder(id: String, title: String, subtitle: String? = null): MediaItem =
        MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .also { if (!subtitle.isNullOrBlank()) it.setArtist(subtitle) }
                    .build()
            )
            .build()

    fun root(): MediaItem = folder(
        "root", "TV2 Radio",
        "Ελληνικοί ραδιοφωνικοί σταθμοί"
    )
}
