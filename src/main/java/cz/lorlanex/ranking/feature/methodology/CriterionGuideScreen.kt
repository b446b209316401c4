/*
 * Shows a criterion methodology screen in one of two views: a list of the criteria belonging to
 * the ranking type with code "lite", sorted by sort_order, each with a small audio toggle, or the
 * guide of the active criterion with its text sections and an audio player with a slider and
 * 10-second skip buttons. Both views share one MediaPlayer held in Compose state. That player is
 * built by createAudioGuidePlayer with two callbacks: the first starts the player it receives, and
 * the second resets state only if activeAudioCode still names that criterion. The player is
 * released when it is replaced or when the screen leaves composition. While audio plays, a loop
 * reads the position every 250 ms, and slider drags are written back through seekTo when the drag
 * ends.
 */
package cz.lorlanex.ranking.feature.methodology

import android.media.MediaPlayer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cz.lorlanex.ranking.core.media.createAudioGuidePlayer
import cz.lorlanex.ranking.core.media.hasAudioGuide
import cz.lorlanex.ranking.data.dto.BootstrapPayloadDto
import cz.lorlanex.ranking.data.dto.CriterionDto
import kotlinx.coroutines.delay

/**
 * Shows the guide when both activeCriterion and its guide are non-null, and the criterion list
 * otherwise. The caller owns activeCriterion and changes it through onSelectCriterion and
 * onBackToList.
 */
@Composable
fun CriterionGuideScreen(
    bootstrap: BootstrapPayloadDto?,
    activeCriterion: CriterionDto?,
    onSelectCriterion: (CriterionDto) -> Unit,
    onBackToList: () -> Unit
) {
    val context = LocalContext.current
    // Holds at most one player at a time, for whichever criterion was last started from either
    // view. Any existing player is released before a new one is assigned here.
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    var isPlaying by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Code of the criterion whose audio is playing or loading; pausing sets it back to null.
    // Creation callbacks compare against it, so a callback from a replaced player for another
    // criterion changes nothing.
    var activeAudioCode by remember { mutableStateOf<String?>(null) }
    var playbackPositionMs by remember { mutableStateOf(0) }
    var playbackDurationMs by remember { mutableStateOf(0) }
    // True while the slider is being dragged, so the polling loop does not overwrite the position
    // the user is choosing.
    var isSeeking by remember { mutableStateOf(false) }
    var isLoadingAudio by remember { mutableStateOf(false) }

    // Keyed on Unit, so this is set up once; onDispose reads the player current at disposal time,
    // not the one present at setup.
    DisposableEffect(Unit) {
        onDispose {
            player?.release()
        }
    }

    // Polls the playback position while audio is playing.
    LaunchedEffect(player, isPlaying, activeAudioCode) {
        // The effect restarts whenever player, isPlaying or activeAudioCode change, so a pause
        // ends this loop and a new start launches a fresh one.
        while (player != null && isPlaying) {
            val mediaPlayer = player
            if (mediaPlayer != null && !isSeeking) {
                playbackPositionMs = mediaPlayer.currentPosition
                // A negative duration becomes 0, which hides the slider and skip buttons.
                playbackDurationMs = mediaPlayer.duration.coerceAtLeast(0)
            }
            delay(250)
        }
    }

    // If bootstrap has no type with code "lite", selectedType is null, the filter drops every
    // criterion and the list is empty.
    val selectedType = bootstrap?.types?.firstOrNull { it.code == "lite" }
    // Recomputed only when bootstrap or the selected type id changes, not on every recomposition.
    val criteria = remember(bootstrap, selectedType?.id) {
        bootstrap?.criteria
            ?.filter { selectedType != null && it.ranking_type_id == selectedType.id }
            ?.sortedBy { it.sort_order }
            .orEmpty()
    }
    val guide = activeCriterion?.guide

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Falls back to a fixed heading when there is no active guide, which is the list view.
        Text(text = guide?.title ?: "Metodika kritérií", style = MaterialTheme.typography.headlineSmall)
        if (activeCriterion != null && guide != null) {
            Button(onClick = onBackToList, modifier = Modifier.fillMaxWidth()) { Text("Zpět na přehled kritérií") }
            Text(text = guide.intro, style = MaterialTheme.typography.bodyMedium)
            // A null or blank audio_guide_path hides the audio button and all playback controls.
            if (guide.audio_guide_path?.isNotBlank() == true) {
                Button(
                    onClick = {
                        try {
                            // A new player is built when none exists or when the current one
                            // belongs to a different criterion, for example one started from a
                            // list row. Otherwise the tap toggles pause and resume on the existing
                            // player.
                            if (player == null || activeAudioCode != activeCriterion.code) {
                                player?.release()
                                player = null
                                isPlaying = false
                                playbackPositionMs = 0
                                playbackDurationMs = 0
                                // In this view activeAudioCode is set only inside the first
                                // callback, once the player has been handed over and started.
                                player = createAudioGuidePlayer(context, activeCriterion, { preparedPlayer ->
                                    isLoadingAudio = false
                                    preparedPlayer.start()
                                    isPlaying = true
                                    activeAudioCode = activeCriterion.code
                                    playbackDurationMs = preparedPlayer.duration.coerceAtLeast(0)
                                    playbackPositionMs = 0
                                }, {
                                    if (activeAudioCode == activeCriterion.code) {
                                        isPlaying = false
                                        activeAudioCode = null
                                        playbackPositionMs = 0
                                    }
                                    isLoadingAudio = false
                                })
                                isLoadingAudio = true
                                errorMessage = null
                            } else {
                                // Pausing also clears activeAudioCode, so the next tap fails the
                                // check above and builds a new player rather than resuming this
                                // one.
                                if (isPlaying) {
                                    player?.pause()
                                    isPlaying = false
                                    activeAudioCode = null
                                    isLoadingAudio = false
                                } else {
                                    player?.start()
                                    isPlaying = true
                                    activeAudioCode = activeCriterion.code
                                    // Duration is read again on resume, so the controls appear
                                    // even if it was 0 before.
                                    playbackDurationMs = player?.duration?.coerceAtLeast(0) ?: 0
                                }
                                errorMessage = null
                            }
                        } catch (e: Exception) {
                            isLoadingAudio = false
                            // Shows the exception's message, or a fixed Czech text when the
                            // message is null.
                            errorMessage = e.message ?: "Audio nápovědu se nepodařilo přehrát."
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (isLoadingAudio) "Načítám audio..." else if (isPlaying) "Pozastavit audio nápovědu" else "Přehrát audio nápovědu") }
                // The controls appear only once a positive duration is known: it is 0 before the
                // first callback runs and after a negative duration is clamped.
                if (playbackDurationMs > 0) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The value is clamped into the range, so a position slightly past the
                        // duration cannot fall outside the slider. Dragging only changes local
                        // state; the player seeks once, when the drag finishes.
                        Slider(
                            value = playbackPositionMs.toFloat().coerceIn(0f, playbackDurationMs.toFloat()),
                            onValueChange = { value ->
                                isSeeking = true
                                playbackPositionMs = value.toInt()
                            },
                            onValueChangeFinished = {
                                player?.seekTo(playbackPositionMs)
                                isSeeking = false
                            },
                            valueRange = 0f..playbackDurationMs.toFloat(),
                            modifier = Modifier.fillMaxWidth()
                        )
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(formatAudioTime(playbackPositionMs), style = MaterialTheme.typography.bodySmall)
                            Text(formatAudioTime(playbackDurationMs), style = MaterialTheme.typography.bodySmall)
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Button(
                                onClick = {
                                    player?.let { mediaPlayer ->
                                        val newPosition = (mediaPlayer.currentPosition - 10_000).coerceAtLeast(0)
                                        // Rewinds by 10 s without going below 0. For example, at
                                        // 7,000 ms, 7,000 − 10,000 = −3,000, which is clamped to
                                        // 0.
                                        mediaPlayer.seekTo(newPosition)
                                        playbackPositionMs = newPosition
                                    }
                                },
                                modifier = Modifier.width(120.dp)
                            ) { Text("10 s zpět") }
                            Button(
                                onClick = {
                                    player?.let { mediaPlayer ->
                                        val duration = mediaPlayer.duration.coerceAtLeast(0)
                                        // Skips ahead 10 s without passing the end. For example,
                                        // with a duration of 60,000 ms and a position of 55,000
                                        // ms, 65,000 is clamped to 60,000.
                                        val newPosition = (mediaPlayer.currentPosition + 10_000).coerceAtMost(duration)
                                        mediaPlayer.seekTo(newPosition)
                                        playbackPositionMs = newPosition
                                    }
                                },
                                modifier = Modifier.width(120.dp)
                            ) { Text("10 s vpřed") }
                        }
                    }
                }
            }
            // Errors in the guide view appear under the audio controls and above the text
            // sections.
            if (!errorMessage.isNullOrBlank()) Text(errorMessage.orEmpty(), color = MaterialTheme.colorScheme.error)
            // GuideBlock draws nothing for a blank section, so a guide can show any subset of
            // these five headings.
            GuideBlock("Co to znamená", guide.meaning)
            GuideBlock("Proč to hodnotit", guide.why)
            GuideBlock("Jak quick hodnotit", guide.quick)
            GuideBlock("Jak číst skóre", guide.score_reading)
            GuideBlock("Co to říká", guide.says)
        } else {
            Text("Vyber kritérium. Velké tlačítko otevře text metodiky, malé kulaté tlačítko spustí audio.", style = MaterialTheme.typography.bodyMedium)
            // Each row has a wide button that opens the guide through the caller and a round
            // button for audio, which is disabled when hasAudioGuide is false.
            criteria.forEach { criterion ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Button(onClick = { onSelectCriterion(criterion) }, modifier = Modifier.width(240.dp)) { Text(criterion.name) }
                    FilledIconButton(
                        onClick = {
                            if (!hasAudioGuide(criterion)) {
                                errorMessage = "Audio nápověda zatím není k dispozici."
                            } else {
                                try {
                                    // Only a tap on the row that is currently playing pauses. Any
                                    // other tap, on another row, or on this row while it is paused
                                    // or loading, replaces the player.
                                    if (activeAudioCode == criterion.code && isPlaying) {
                                        player?.pause()
                                        isPlaying = false
                                        activeAudioCode = null
                                        errorMessage = null
                                    } else {
                                        // The previous player is released and dropped before its
                                        // replacement is created, so a failed creation leaves no
                                        // released player playing. Its late callbacks are ignored
                                        // through the activeAudioCode check.
                                        player?.release()
                                        player = null
                                        isPlaying = false
                                        player = createAudioGuidePlayer(context, criterion, { preparedPlayer ->
                                            isLoadingAudio = false
                                            preparedPlayer.start()
                                            isPlaying = true
                                            activeAudioCode = criterion.code
                                            playbackDurationMs = preparedPlayer.duration.coerceAtLeast(0)
                                            playbackPositionMs = 0
                                        }, {
                                            if (activeAudioCode == criterion.code) {
                                                isPlaying = false
                                                activeAudioCode = null
                                                playbackPositionMs = 0
                                            }
                                            isLoadingAudio = false
                                        })
                                        // activeAudioCode is set right away, unlike in the guide
                                        // view, so this row is the target during loading. Its icon
                                        // still shows "▶" because isPlaying stays false until the
                                        // first callback runs.
                                        isLoadingAudio = true
                                        isPlaying = false
                                        activeAudioCode = criterion.code
                                        errorMessage = null
                                    }
                                } catch (e: Exception) {
                                    isLoadingAudio = false
                                    errorMessage = e.message ?: "Audio nápovědu se nepodařilo přehrát."
                                }
                            }
                        },
                        modifier = Modifier.width(56.dp),
                        enabled = hasAudioGuide(criterion)
                    ) { Text(if (activeAudioCode == criterion.code && isPlaying) "||" else "▶") }
                }
            }
            // The list view shows its own error line below the rows, including the message for a
            // criterion without audio.
            if (!errorMessage.isNullOrBlank()) Text(errorMessage.orEmpty(), color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Whole seconds are cut off by integer division, and negative input becomes 0:00. For example,
 * 125,999 ms gives 125 s, which is 2 minutes and 5 seconds, shown as "2:05".
 */
private fun formatAudioTime(milliseconds: Int): String {
    val totalSeconds = (milliseconds / 1000).coerceAtLeast(0)
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return "%d:%02d".format(minutes, seconds)
}

/**
 * Shows a section title with its body, and returns before drawing anything when the text is empty
 * or only whitespace.
 */
@Composable
private fun GuideBlock(title: String, text: String) {
    if (text.isBlank()) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(text = title, style = MaterialTheme.typography.titleMedium)
        Text(text = text, style = MaterialTheme.typography.bodyMedium)
    }
}
