/*
 * Sends one local draft to the server and then refreshes the screen's state. SubmitDraftAction is
 * a suspend callable that runs sendLocalDraft and, only if that returns normally, calls reloadData
 * with the shared mutable states; any exception ends up as text in errorMessage. sendLocalDraft
 * looks up the rater role, saves the rating unsubmitted, uploads the media, submits, and only then
 * deletes the local files and the draft.
 */
package cz.lorlanex.ranking.feature.drafts

import android.content.Context
import androidx.compose.runtime.MutableState
import cz.lorlanex.ranking.core.datastore.LocalDraftStore
import cz.lorlanex.ranking.core.network.ApiClient
import cz.lorlanex.ranking.data.api.BootstrapApi
import cz.lorlanex.ranking.data.api.RatingsApi
import cz.lorlanex.ranking.data.dto.LocalDraftDto
import cz.lorlanex.ranking.data.dto.MobileRatingDto
import cz.lorlanex.ranking.data.dto.RatingScoreRequestDto
import cz.lorlanex.ranking.data.dto.SaveRatingRequestDto
import cz.lorlanex.ranking.data.dto.preferredRaterRole
import cz.lorlanex.ranking.feature.auth.parseApiError
import java.io.File
import java.time.OffsetDateTime
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

// Sends a local draft to the server, uploads its media, submits it, then removes the local copy and reloads the lists.
internal class SubmitDraftAction(
    private val draft: LocalDraftDto,
    private val context: Context,
    private val ratingsApi: RatingsApi,
    private val localDraftStore: LocalDraftStore,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val isUsingOfflineDraftsOnly: MutableState<Boolean>,
    private val localDrafts: MutableState<List<LocalDraftDto>>,
    private val sentRatings: MutableState<List<MobileRatingDto>>,
) : suspend () -> Unit {
    /**
     * Any exception from either step, including the IllegalStateException thrown by error() in
     * sendLocalDraft, stops the sequence and is reported through errorMessage; on failure
     * reloadData is skipped, so the lists keep their previous contents.
     */
    override suspend operator fun invoke() {
        try {
            sendLocalDraft(draft, context, ratingsApi, localDraftStore)

            reloadData(
                ratingsApi = ratingsApi,
                localDraftStore = localDraftStore,
                isLoading = isLoading,
                errorMessage = errorMessage,
                isUsingOfflineDraftsOnly = isUsingOfflineDraftsOnly,
                localDrafts = localDrafts,
                sentRatings = sentRatings,
            )
        } catch (e: Exception) {
            // The fallback text is used only when the exception carries no message.
            errorMessage.value = e.message ?: "Draft se nepodařilo odeslat."
        }
    }
}

/**
 * The server steps of sending a local draft: save-rating, each media upload, submit-draft, then the
 * local files and the draft removed. Returns the server's rating id; every failure throws with a
 * message for the screen.
 */
internal suspend fun sendLocalDraft(
    draft: LocalDraftDto,
    context: Context,
    ratingsApi: RatingsApi,
    localDraftStore: LocalDraftStore,
): Int {
    // Bootstrap is fetched on every send, and its HTTP errors are not caught here, so they reach
    // the caller with their own message.
    val bootstrap = ApiClient.create(context).create(BootstrapApi::class.java).bootstrap()
    // Without a preferred rater role nothing is sent and the draft stays stored locally.
    val raterRoleId = bootstrap.bootstrap.user.preferredRaterRole()?.id
        ?: error("Chybí role hodnotitele.")

    val detail = try {
        // Saved with submit = false so media can be attached before the final submit;
        // local_uuid carries the local draft id.
        ratingsApi.saveRating(
            SaveRatingRequestDto(
                period_id = draft.period_id,
                ranking_type_id = draft.ranking_type_id,
                unit_id = draft.unit_id,
                part_id = draft.part_id,
                rater_role_id = raterRoleId,
                submit = false,
                device_label = "Android app",
                local_uuid = draft.id,
                observed_at = draft.observed_at ?: OffsetDateTime.now().toString(),
                place_label = draft.place_label,
                region_name = draft.region_name,
                district_name = draft.district_name,
                place_note = draft.place_note,
                summary_public = draft.summary_public,
                summary_internal = draft.summary_internal,
                scores = draft.scores.map { RatingScoreRequestDto(it.criterion_id, it.score) },
            )
        )
    } catch (httpError: HttpException) {
        error("Uložení draftu na server selhalo: ${parseApiError(httpError)}")
    }

    // Media upload and the final submit run only while the server reports the rating as "draft";
    // for any other status both are skipped, yet the local copy is still removed below.
    if (detail.server_status == "draft") {
        draft.media.forEach { media ->
            try {
                // Media are uploaded one at a time in list order; the first failure throws, so the
                // remaining media are not uploaded and the local draft and its files are kept.
                ratingsApi.uploadMedia(
                    ratingId = detail.rating_id.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                    mediaType = media.media_type.toRequestBody("text/plain".toMediaTypeOrNull()),
                    caption = media.caption.orEmpty().toRequestBody("text/plain".toMediaTypeOrNull()),
                    file = localMediaToPart(media),
                )
            } catch (httpError: HttpException) {
                error("Upload média selhal: ${parseApiError(httpError)}")
            }
        }
        try {
            ratingsApi.submitDraft(detail.rating_id)
        } catch (httpError: HttpException) {
            error("Finální odeslání draftu selhalo: ${parseApiError(httpError)}")
        }
    }

    // Cleanup runs only after every server step has succeeded; files that are already missing are
    // skipped, and the result of delete is ignored.
    draft.media.forEach {
        File(it.file_path).takeIf(File::exists)?.delete()
    }
    localDraftStore.delete(draft.id)
    // The returned id comes from saveRating, whether or not submitDraft ran.
    return detail.rating_id
}
