package cz.lorlanex.ranking.feature.ratings

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import cz.lorlanex.ranking.app.SelectedPlace
import cz.lorlanex.ranking.core.datastore.LocalDraftStore
import cz.lorlanex.ranking.core.network.ApiClient
import cz.lorlanex.ranking.data.api.RatingsApi
import cz.lorlanex.ranking.data.dto.BootstrapPayloadDto
import cz.lorlanex.ranking.data.dto.CriterionDto
import cz.lorlanex.ranking.data.dto.LocalDraftDto
import cz.lorlanex.ranking.data.dto.LocalDraftMediaDto
import cz.lorlanex.ranking.data.dto.LocalDraftScoreDto
import cz.lorlanex.ranking.feature.auth.parseApiError
import cz.lorlanex.ranking.feature.drafts.sendLocalDraft
import java.io.File
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * The working draft is saved as Gson JSON, so it survives the trip to the criterion guide, where
 * NavHost disposes this screen's composition.
 */
private val draftSaver: Saver<LocalDraftDto, String> = Saver(
    save = { Gson().toJson(it) },
    restore = { Gson().fromJson(it, LocalDraftDto::class.java) },
)

/**
 * Copies a picked file into the app's own "draft-media" folder, so the draft keeps working after
 * the picker's temporary read permission is gone. The copy gets a new UUID name with the original
 * extension.
 */
private fun copyPickedMedia(context: Context, uri: Uri, mediaType: String): LocalDraftMediaDto {
    val resolver = context.contentResolver
    val displayName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment
    val mimeType = resolver.getType(uri)
    // The extension comes from the display name; without one it is derived from the MIME type.
    val extension = displayName?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() }
        ?: mimeType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
    val mediaId = UUID.randomUUID().toString()
    val target = File(File(context.filesDir, "draft-media").apply { mkdirs() }, if (extension != null) "$mediaId.$extension" else mediaId)
    val input = resolver.openInputStream(uri) ?: error("Soubor se nepodařilo otevřít.")
    input.use { source -> target.outputStream().use { source.copyTo(it) } }
    return LocalDraftMediaDto(
        id = mediaId,
        media_type = mediaType,
        file_path = target.absolutePath,
        file_name = displayName,
        mime_type = mimeType,
        created_at = OffsetDateTime.now().toString(),
    )
}

@Composable
fun RatingEditorScreen(
    bootstrap: BootstrapPayloadDto?,
    place: SelectedPlace,
    editingDraft: LocalDraftDto?,
    onOpenCriterion: (CriterionDto) -> Unit,
    onRatingSaved: (Int?, String) -> Unit,
) {
    val context = LocalContext.current
    // Keyed on context, so the client and store are built once rather than on every recomposition.
    val ratingsApi = remember(context) { ApiClient.create(context).create(RatingsApi::class.java) }
    val localDraftStore = remember(context) { LocalDraftStore(context) }
    val scope = rememberCoroutineScope()

    // An edited draft keeps its own type and period; a new rating uses the "lite" type and the
    // first period, like the methodology and the place picker.
    val rankingType = bootstrap?.types?.firstOrNull { it.code == "lite" }
    val period = bootstrap?.periods?.firstOrNull()
    val rankingTypeId = editingDraft?.ranking_type_id ?: rankingType?.id
    val criteria = remember(bootstrap, rankingTypeId) {
        bootstrap?.criteria?.filter { it.ranking_type_id == rankingTypeId }?.sortedBy { it.sort_order }.orEmpty()
    }

    // The whole rating is one saveable value, edited only through copy().
    var working by rememberSaveable(stateSaver = draftSaver) {
        mutableStateOf(
            editingDraft ?: LocalDraftDto(
                id = UUID.randomUUID().toString(),
                period_id = period?.id,
                period_label = period?.label,
                // Without a bootstrap there is no type; 0 is never saved because saving is
                // disabled then.
                ranking_type_id = rankingTypeId ?: 0,
                ranking_type_name = rankingType?.name,
                unit_id = place.unitId,
                unit_name = place.unitName,
                part_id = place.partId,
                part_name = place.partName,
                place_label = place.placeLabel,
                region_name = place.regionName,
                district_name = place.districtName,
                place_note = place.placeNote,
            ),
        )
    }
    var isSending by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val canSave = bootstrap != null && !isSending

    // Both pickers copy the chosen file right away; a cancelled picker returns null and adds nothing.
    fun addMedia(uri: Uri?, mediaType: String) {
        if (uri == null) return
        scope.launch {
            try {
                val media = withContext(Dispatchers.IO) { copyPickedMedia(context, uri, mediaType) }
                working = working.copy(media = working.media + media)
            } catch (e: Exception) {
                errorMessage = e.message ?: "Soubor se nepodařilo přidat."
            }
        }
    }
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { addMedia(it, "photo") }
    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { addMedia(it, "audio") }

    // Stores the draft in the phone and returns what was stored, so a send always starts from a
    // saved copy.
    suspend fun saveLocally(): LocalDraftDto {
        val now = OffsetDateTime.now().toString()
        val saved = working.copy(observed_at = working.observed_at ?: now, updated_at = now)
        localDraftStore.save(saved)
        working = saved
        return saved
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().imePadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Hodnocení místa", style = MaterialTheme.typography.headlineSmall)
        if (bootstrap == null) {
            Text("Chybí data z backendu. Vrať se na přehled a načti je znovu.", color = MaterialTheme.colorScheme.error)
        }
        // Blank names are skipped; with no unit name the place label stands in.
        val title = listOfNotNull(place.unitName, place.partName).filter { it.isNotBlank() }.joinToString(" • ").ifBlank { place.placeLabel }
        Text(title, style = MaterialTheme.typography.titleMedium)
        listOf(place.districtName, place.regionName).filter { it.isNotBlank() }.joinToString(" • ").takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall)
        }
        listOfNotNull(working.ranking_type_name ?: rankingType?.name, working.period_label).joinToString(" • ").takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        }
        OutlinedTextField(
            value = working.place_note.orEmpty(),
            onValueChange = { working = working.copy(place_note = it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Poznámka k místu") },
        )

        criteria.forEach { criterion ->
            // The saved score is the 1-based position of the chosen scale entry.
            val selectedScore = working.scores.firstOrNull { it.criterion_id == criterion.id }?.score
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(criterion.name, style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = { onOpenCriterion(criterion) }) { Text("Jak hodnotit") }
            }
            Column {
                criterion.scale.forEachIndexed { index, entry ->
                    val score = (index + 1).toDouble()
                    val select = {
                        working = working.copy(scores = working.scores.filterNot { it.criterion_id == criterion.id } + LocalDraftScoreDto(criterion.id, score))
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().selectable(selected = selectedScore == score, onClick = select, role = Role.RadioButton).padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick = null leaves the click to the whole row, so the label is tappable too.
                        RadioButton(selected = selectedScore == score, onClick = null)
                        Text(entry, modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
        }

        OutlinedTextField(
            value = working.summary_public.orEmpty(),
            onValueChange = { working = working.copy(summary_public = it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Veřejné shrnutí") },
        )
        OutlinedTextField(
            value = working.summary_internal.orEmpty(),
            onValueChange = { working = working.copy(summary_internal = it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Interní poznámka") },
        )

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = { photoPicker.launch("image/*") }, modifier = Modifier.weight(1f)) { Text("Přidat fotku") }
            OutlinedButton(onClick = { audioPicker.launch("audio/*") }, modifier = Modifier.weight(1f)) { Text("Přidat audio") }
        }
        working.media.forEach { media ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    (if (media.media_type == "photo") "Fotka: " else "Audio: ") + (media.file_name ?: File(media.file_path).name),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Only the reference is dropped: the copied file may still belong to the stored
                // draft until it is saved again.
                TextButton(onClick = { working = working.copy(media = working.media.filterNot { it.id == media.id }) }) { Text("Odebrat") }
            }
        }

        errorMessage?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (isSending) CircularProgressIndicator()
        OutlinedButton(
            onClick = {
                // Main, so onRatingSaved (navigation and a toast) runs on the main thread after the
                // store and server calls.
                scope.launch(Dispatchers.Main) {
                    errorMessage = null
                    try {
                        saveLocally()
                        onRatingSaved(null, "draft-local")
                    } catch (e: Exception) {
                        errorMessage = e.message ?: "Draft se nepodařilo uložit."
                    }
                }
            },
            enabled = canSave,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Uložit draft") }
        Button(
            onClick = {
                // Every criterion needs a score before anything is stored or sent.
                val missing = criteria.filter { criterion -> working.scores.none { it.criterion_id == criterion.id } }
                if (missing.isNotEmpty()) {
                    errorMessage = "Chybí hodnocení kritérií: ${missing.joinToString(", ") { it.name }}."
                } else scope.launch(Dispatchers.Main) {
                    isSending = true
                    errorMessage = null
                    try {
                        // The local save comes first, so a failed send loses nothing.
                        val savedDraft = saveLocally()
                        val ratingId = sendLocalDraft(savedDraft, context, ratingsApi, localDraftStore)
                        onRatingSaved(ratingId, "submitted")
                    } catch (e: HttpException) {
                        errorMessage = parseApiError(e)
                    } catch (e: Exception) {
                        errorMessage = e.message ?: "Hodnocení se nepodařilo odeslat."
                    } finally {
                        isSending = false
                    }
                }
            },
            enabled = canSave,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Odeslat hodnocení") }
    }
}
