/*
 * Shows one list screen that combines ratings kept as local drafts on the phone with ratings the
 * server reports as already sent. DraftsScreen holds every piece of list state in MutableState
 * holders and passes those same holders to reloadData and to SubmitDraftAction, so whichever of
 * them runs writes straight into what the screen draws. A reload runs once when the screen first
 * composes, after a confirmed delete, and inside the submit flow. Delete and submit each go
 * through a confirmation dialog that a pending-draft field opens. LocalDraftCard and
 * SentRatingCard use the same card layout; local cards load their cover from a phone file, sent
 * cards from a URL built by absoluteUrl.
 */
package cz.lorlanex.ranking.feature.drafts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import cz.lorlanex.ranking.R
import cz.lorlanex.ranking.core.datastore.LocalDraftStore
import cz.lorlanex.ranking.core.network.ApiClient
import cz.lorlanex.ranking.data.api.RatingsApi
import cz.lorlanex.ranking.data.dto.LocalDraftDto
import cz.lorlanex.ranking.data.dto.LocalDraftMediaDto
import cz.lorlanex.ranking.data.dto.MobileRatingDto
import java.io.File
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Private, so in this file only absoluteUrl reads it; it has no trailing slash, so relative media
 * paths must begin with a slash to join cleanly.
 */
private const val MEDIA_BASE_URL = "https://media.example"

/**
 * Wraps one local media file as a multipart part named "file" that carries the file's own name. If
 * the item has no stored mime type, a media_type of "photo" gets image/webp and any other value,
 * "audio" or unrecognised alike, gets audio/mp4. OkHttp's asRequestBody reads the file only when
 * the request is written, so a missing file fails at send time, not here. toMediaTypeOrNull
 * returns null for a malformed mime string, and the part is then sent with no content type.
 */
internal fun localMediaToPart(item: LocalDraftMediaDto): MultipartBody.Part {
    val file = File(item.file_path)
    val mime = item.mime_type ?: if (item.media_type == "photo") "image/webp" else "audio/mp4"
    val body = file.asRequestBody(mime.toMediaTypeOrNull())
    return MultipartBody.Part.createFormData("file", file.name, body)
}

/**
 * Loads the local drafts and the ratings already sent into the screen's state; DraftsScreen and
 * SubmitDraftAction both reload through it.
 */
internal suspend fun reloadData(
    ratingsApi: RatingsApi,
    localDraftStore: LocalDraftStore,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    isUsingOfflineDraftsOnly: MutableState<Boolean>,
    localDrafts: MutableState<List<LocalDraftDto>>,
    sentRatings: MutableState<List<MobileRatingDto>>,
) {
    // Resets the flags first, so an error or offline notice from an earlier load does not linger
    // after a successful reload.
    isLoading.value = true
    errorMessage.value = null
    isUsingOfflineDraftsOnly.value = false
    try {
        // Newest first by comparing the updated_at strings, with a missing value treated as the
        // empty string, so drafts without it sort last. The comparison is textual, so it matches
        // time order only when the timestamps share one format and offset.
        localDrafts.value = localDraftStore.list().sortedByDescending { it.updated_at ?: "" }
    } catch (error: Exception) {
        // A failed local read empties both lists and returns early, and the offline flag stays
        // false. The screen then shows the message in the error colour and hides the list, because
        // the condition that shows it is false. Loading is cleared here by hand because the
        // finally below covers only the server call.
        errorMessage.value = error.message ?: "Lokální drafty se nepodařilo načíst."
        localDrafts.value = emptyList()
        sentRatings.value = emptyList()
        isLoading.value = false
        return
    }

    // Sent ratings are optional; local drafts stay usable when the server is unreachable
    try {
        // Ratings the server still marks as "draft" are dropped, so the sent section holds only
        // ratings with any other status.
        sentRatings.value = ratingsApi.myRatings().ratings.filter { it.status != "draft" }
    } catch (error: Exception) {
        sentRatings.value = emptyList()
        isUsingOfflineDraftsOnly.value = true
        errorMessage.value = "Odeslaná hodnocení teď nejdou načíst. Pracuješ jen s lokálními drafty v telefonu."
    } finally {
        // Runs on success and on network failure alike, so the spinner always stops once the local
        // drafts have loaded.
        isLoading.value = false
    }
}

/**
 * Entry point of the screen; onEditDraft receives a draft's id when its card is tapped, and
 * navigation is left to the caller.
 */
@Composable
fun DraftsScreen(onEditDraft: (String) -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so the API client and the draft store are rebuilt only if the context
    // changes, not on every recomposition.
    val api = remember(context) { ApiClient.create(context).create(RatingsApi::class.java) }
    val draftStore = remember(context) { LocalDraftStore(context) }
    val coroutineScope = rememberCoroutineScope()

    // Held as MutableState objects, so reloadData and SubmitDraftAction can update them.
    val localDraftsState = remember { mutableStateOf<List<LocalDraftDto>>(emptyList()) }
    val sentRatingsState = remember { mutableStateOf<List<MobileRatingDto>>(emptyList()) }
    val isLoadingState = remember { mutableStateOf(true) }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    val isUsingOfflineDraftsOnlyState = remember { mutableStateOf(false) }
    val localDrafts by localDraftsState
    val sentRatings by sentRatingsState
    val isLoading by isLoadingState
    val errorMessage by errorMessageState
    val isUsingOfflineDraftsOnly by isUsingOfflineDraftsOnlyState
    // A non-null value here is what opens the matching dialog; setting it back to null closes it.
    var pendingDeleteDraft by remember { mutableStateOf<LocalDraftDto?>(null) }
    var pendingSubmitDraft by remember { mutableStateOf<LocalDraftDto?>(null) }

    // Binds the screen's state holders once, so every caller below reloads with the same
    // arguments.
    suspend fun reload() = reloadData(
        ratingsApi = api,
        localDraftStore = draftStore,
        isLoading = isLoadingState,
        errorMessage = errorMessageState,
        isUsingOfflineDraftsOnly = isUsingOfflineDraftsOnlyState,
        localDrafts = localDraftsState,
        sentRatings = sentRatingsState,
    )

    // The Unit key runs the first load once when the screen enters composition, and not again on
    // recomposition.
    LaunchedEffect(Unit) {
        reload()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Moje hodnocení", style = MaterialTheme.typography.headlineSmall)
        if (isLoading) {
            CircularProgressIndicator()
            Text("Načítám přehled odeslaných a neodeslaných hodnocení.")
        }
        // Blank messages are skipped. The error colour is used only when there are no local drafts
        // and the app is not in offline mode, which is the failed-local-read case; the offline
        // notice and other messages use the primary colour, so with the server down and two drafts
        // on the phone the notice shows in primary.
        errorMessage?.takeIf { it.isNotBlank() }?.let { message ->
            Text(
                message,
                color = if (localDrafts.isEmpty() && !isUsingOfflineDraftsOnly) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            )
        }
        // In offline mode the list is shown even when both lists are empty, so both section
        // headings still appear beside the notice; with no data and no offline flag nothing below
        // the title is drawn.
        if (!isLoading && (localDrafts.isNotEmpty() || sentRatings.isNotEmpty() || isUsingOfflineDraftsOnly)) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { Text("Lokální drafty") }
                // Both sections sit in one LazyColumn, and Compose requires item keys to be unique
                // across all of it, so draft ids and rating ids must not coincide.
                items(localDrafts, key = { it.id }) { dto ->
                    LocalDraftCard(
                        dto = dto,
                        onEdit = { onEditDraft(dto.id) },
                        onDelete = { pendingDeleteDraft = dto },
                        onSubmit = { pendingSubmitDraft = dto },
                    )
                }
                item { Text("Odeslaná hodnocení") }
                items(sentRatings, key = { it.id }) { rating ->
                    SentRatingCard(rating)
                }
            }
        }
    }

    // The lambda's draft is captured before pendingDeleteDraft is cleared, so the delete and the
    // reload still have the right id after the dialog closes.
    pendingDeleteDraft?.let { draft ->
        AlertDialog(
            onDismissRequest = { pendingDeleteDraft = null },
            confirmButton = {
                Button(
                    onClick = {
                        coroutineScope.launch {
                            // Clearing first closes the dialog right away, while the delete and
                            // the reload that refreshes the list finish in the coroutine.
                            pendingDeleteDraft = null
                            draftStore.delete(draft.id)
                            reload()
                        }
                    },
                ) { Text("Smazat") }
            },
            dismissButton = {
                Button(onClick = { pendingDeleteDraft = null }) { Text("Zrušit") }
            },
            title = { Text("Smazat draft?") },
            text = { Text("Draft bude odstraněn z telefonu.") },
        )
    }

    // The dialog is closed before the coroutine starts; SubmitDraftAction is built with the same
    // state holders the screen reads and is invoked at once.
    pendingSubmitDraft?.let { draft ->
        AlertDialog(
            onDismissRequest = { pendingSubmitDraft = null },
            confirmButton = {
                Button(
                    onClick = {
                        pendingSubmitDraft = null
                        coroutineScope.launch {
                            // The draft leaves the phone only after every server step; a failure
                            // ends as the screen's error message and the draft stays.
                            SubmitDraftAction(
                                draft = draft,
                                context = context,
                                ratingsApi = api,
                                localDraftStore = draftStore,
                                isLoading = isLoadingState,
                                errorMessage = errorMessageState,
                                isUsingOfflineDraftsOnly = isUsingOfflineDraftsOnlyState,
                                localDrafts = localDraftsState,
                                sentRatings = sentRatingsState,
                            )()
                        }
                    },
                ) { Text("Odeslat") }
            },
            dismissButton = {
                Button(onClick = { pendingSubmitDraft = null }) { Text("Zrušit") }
            },
            title = { Text("Odeslat hodnocení?") },
            text = { Text("Draft se odešle na server.") },
        )
    }
}

/**
 * Draws one local draft: tapping the card opens it for editing, while the top-left and top-right
 * buttons raise delete and submit requests that DraftsScreen confirms through its dialogs.
 */
@Composable
internal fun LocalDraftCard(
    dto: LocalDraftDto,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onSubmit: () -> Unit,
) {
    // Title rule: unit name, plus " • " and the part name when present; otherwise a non-blank
    // place label; otherwise a fixed fallback. A unit "A" with part "B" gives "A • B", and a unit
    // "A" with a blank part gives just "A".
    val title = if (!dto.unit_name.isNullOrBlank()) {
        buildString {
            append(dto.unit_name)
            if (!dto.part_name.isNullOrBlank()) {
                append(" • ")
                append(dto.part_name)
            }
        }
    } else {
        dto.place_label?.takeIf { it.isNotBlank() } ?: "Hodnocení"
    }
    // Joins the period label and a dd.MM.yyyy date taken from updated_at, or from observed_at when
    // that is missing. With a period "Q1" and a parseable date this gives "Q1 • dd.MM.yyyy"; with
    // neither it is empty and stays hidden.
    val meta = listOfNotNull(dto.period_label, (dto.updated_at ?: dto.observed_at)?.let(::toDisplayDate)).joinToString(" • ")
    val photos = dto.media.filter { it.media_type == "photo" }
    val audio = dto.media.filter { it.media_type == "audio" }
    // The first photo in media order becomes the cover; a draft with only audio has no cover and
    // takes the placeholder branch.
    val coverPhoto = photos.firstOrNull()

    ElevatedCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onEdit)
            .padding(vertical = 6.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(18.dp)),
        ) {
            if (coverPhoto != null) {
                // Local drafts point at a file on the phone, so Coil is given a File and not a
                // URL.
                AsyncImage(
                    model = File(coverPhoto.file_path),
                    contentDescription = coverPhoto.caption ?: "Náhled fotky k hodnocení",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Darkens the photo, more strongly toward the bottom, so the white text laid over
                // it stays readable.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Black.copy(alpha = 0.20f),
                                    Color.Black.copy(alpha = 0.60f),
                                ),
                            ),
                        ),
                )
            } else {
                // Without a photo the card shows a flat colour and a faint app icon, and the texts
                // below switch to theme colours instead of white.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFF8DDEB8)),
                )
                Icon(
                    painter = painterResource(id = R.drawable.ic_launcher_monochrome),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(150.dp),
                    tint = Color.White.copy(alpha = 0.22f),
                )
            }
            // The translucent black strip sits only over a photo; over the plain background it
            // stays transparent.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(if (coverPhoto != null) Color.Black.copy(alpha = 0.40f) else Color.Transparent)
                    .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    title,
                    color = if (coverPhoto != null) Color.White else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
                if (meta.isNotBlank()) {
                    Text(
                        meta,
                        color = if (coverPhoto != null) Color(0xFFF2F2F2) else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                dto.place_note?.takeIf { it.isNotBlank() }?.let { note ->
                    Text(
                        note,
                        color = if (coverPhoto != null) Color.White else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Builds counts only for non-empty kinds, so two photos and one audio give "Fotky:
                // 2 • Audio: 1", a single kind gives one entry, and no media gives an empty string
                // that hides the line.
                listOfNotNull(
                    photos.takeIf { it.isNotEmpty() }?.let { "Fotky: ${it.size}" },
                    audio.takeIf { it.isNotEmpty() }?.let { "Audio: ${it.size}" },
                ).joinToString(" • ").takeIf { it.isNotBlank() }?.let { counts ->
                    Text(
                        counts,
                        color = if (coverPhoto != null) Color(0xFFF2F2F2) else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    "Klepnutím draft otevřeš k úpravě.",
                    color = if (coverPhoto != null) Color(0xFFF2F2F2) else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // This hint appears only on cards without a cover photo.
                if (coverPhoto == null) {
                    Text(
                        "Doporučujeme doplnit fotku v detailu hodnocení.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Both corner buttons only forward the callbacks and change nothing themselves; the
            // confirmation and the store calls happen in DraftsScreen.
            FilledIconButton(
                onClick = onDelete,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .size(32.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = Color.White,
                ),
            ) {
                Icon(Icons.Filled.Delete, contentDescription = "Smazat draft")
            }
            FilledIconButton(
                onClick = onSubmit,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(32.dp),
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = Color(0xFFC96B1A),
                    contentColor = Color.White,
                ),
            ) {
                Icon(Icons.Filled.Check, contentDescription = "Odeslat draft")
            }
        }
    }
}

/**
 * Read-only counterpart of LocalDraftCard for a rating from the server: there is no click handler
 * and there are no action buttons.
 */
@Composable
internal fun SentRatingCard(dto: MobileRatingDto) {
    val title = if (!dto.unit_name.isNullOrBlank()) {
        buildString {
            append(dto.unit_name)
            if (!dto.part_name.isNullOrBlank()) {
                append(" • ")
                append(dto.part_name)
            }
        }
    } else {
        // Unlike a local draft, the last fallback adds the rating's id, so untitled sent ratings
        // can still be told apart.
        dto.place_label?.takeIf { it.isNotBlank() } ?: "Hodnocení #${dto.id}"
    }
    // The date shown prefers submitted_at, then updated_at, then observed_at. If all three are
    // null, meta holds only the period label or is empty, and the check below hides it.
    val meta = listOfNotNull(dto.period_label, (dto.submitted_at ?: dto.updated_at ?: dto.observed_at)?.let(::toDisplayDate)).joinToString(" • ")
    val photos = dto.media.filter { it.media_type == "photo" }
    val audio = dto.media.filter { it.media_type == "audio" }
    val coverPhoto = photos.firstOrNull()

    ElevatedCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(18.dp)),
        ) {
            if (coverPhoto != null) {
                // Server media paths go through absoluteUrl, so Coil receives a full URL when the
                // path is relative.
                AsyncImage(
                    model = absoluteUrl(coverPhoto.file_path),
                    contentDescription = coverPhoto.caption ?: "Náhled fotky k hodnocení",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Black.copy(alpha = 0.20f),
                                    Color.Black.copy(alpha = 0.60f),
                                ),
                            ),
                        ),
                )
            } else {
                // The sent card's placeholder is a plain grey box without the icon that local
                // drafts show.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFFE2E4E7)),
                )
            }
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(if (coverPhoto != null) Color.Black.copy(alpha = 0.40f) else Color.Transparent)
                    .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    title,
                    color = if (coverPhoto != null) Color.White else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
                if (meta.isNotBlank()) {
                    Text(
                        meta,
                        color = if (coverPhoto != null) Color(0xFFF2F2F2) else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                dto.place_note?.takeIf { it.isNotBlank() }?.let { note ->
                    Text(
                        note,
                        color = if (coverPhoto != null) Color.White else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                listOfNotNull(
                    photos.takeIf { it.isNotEmpty() }?.let { "Fotky: ${it.size}" },
                    audio.takeIf { it.isNotEmpty() }?.let { "Audio: ${it.size}" },
                ).joinToString(" • ").takeIf { it.isNotBlank() }?.let { counts ->
                    Text(
                        counts,
                        color = if (coverPhoto != null) Color(0xFFF2F2F2) else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Fixed status line that marks the card as sent; it takes the place of the local
                // card's editing hint.
                Text(
                    "Odeslané hodnocení",
                    color = if (coverPhoto != null) Color(0xFFF2F2F2) else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

internal fun absoluteUrl(path: String?): String? {
    if (path == null) return null
    return if (path.startsWith("http://") || path.startsWith("https://")) path else "$MEDIA_BASE_URL$path"
}

/**
 * Formats an ISO-8601 timestamp that has an offset as dd.MM.yyyy; the formatter is built again on
 * every call.
 */
private fun toDisplayDate(value: String): String {
    return try {
        DateTimeFormatter.ofPattern("dd.MM.yyyy")
            .format(OffsetDateTime.parse(value))
    } catch (e: Exception) {
        // A value that cannot be parsed, such as a timestamp without an offset, falls back to its
        // first ten characters, which for ISO form is the yyyy-MM-dd part; a shorter string comes
        // back whole.
        value.take(10)
    }
}
