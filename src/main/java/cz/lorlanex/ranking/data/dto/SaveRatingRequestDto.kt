/*
 * Carries one rating to save, with its scores as a list of RatingScoreRequestDto.
 */
package cz.lorlanex.ranking.data.dto

/**
 * Only ranking_type_id, rater_role_id, device_label, local_uuid and scores have no default; submit
 * defaults to true and every other field to null.
 */
data class SaveRatingRequestDto(
    val rating_id: Int? = null,
    val period_id: Int? = null,
    val ranking_type_id: Int,
    val unit_id: Int? = null,
    val part_id: Int? = null,
    val rater_role_id: Int,
    val submit: Boolean = true,
    val device_label: String,
    val local_uuid: String,
    val observed_at: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val place_label: String? = null,
    val region_name: String? = null,
    val district_name: String? = null,
    val place_note: String? = null,
    val summary_public: String? = null,
    val summary_internal: String? = null,
    val scores: List<RatingScoreRequestDto>
)
