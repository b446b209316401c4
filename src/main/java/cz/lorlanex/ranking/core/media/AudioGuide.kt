package cz.lorlanex.ranking.core.media

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import cz.lorlanex.ranking.data.dto.CriterionDto
import cz.lorlanex.ranking.feature.drafts.absoluteUrl

fun hasAudioGuide(criterion: CriterionDto): Boolean = !criterion.guide.audio_guide_path.isNullOrBlank()

/**
 * Streams the criterion's audio guide. The player prepares asynchronously and hands itself to
 * onPrepared; onStopped runs on completion and on error.
 */
fun createAudioGuidePlayer(
    context: Context,
    criterion: CriterionDto,
    onPrepared: (MediaPlayer) -> Unit,
    onStopped: () -> Unit,
): MediaPlayer {
    val url = absoluteUrl(criterion.guide.audio_guide_path?.takeIf { it.isNotBlank() })
        ?: error("Audio nápověda zatím není k dispozici.")
    return MediaPlayer().apply {
        setDataSource(context, Uri.parse(url))
        setOnPreparedListener { onPrepared(it) }
        setOnCompletionListener { onStopped() }
        setOnErrorListener { _, _, _ ->
            onStopped()
            true
        }
        prepareAsync()
    }
}
