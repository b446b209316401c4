/*
 * Holds one rating as carried in MyRatingsResponseDto.ratings, with its unit, part, place, timing
 * and attached media details.
 */
package cz.lorlanex.ranking.data.dto

/**
 * Only id and status must be given; every other field defaults to null, except media, which
 * defaults to an empty list.
 */
data class MobileRatingDto(
    val id: Int,
    val status: String,
    val period_id: Int? = null,
    val assignment_status: String? = null,
    val unit_id: Int? = null,
    val unit_name: String? = null,
    val part_id: Int? = null,
    val part_name: String? = null,
    val ranking_type_name: String? = null,
    val rater_role_name: String? = null,
    val period_label: String? = null,
    val place_label: String? = null,
    val region_name: String? = null,
    val district_name: String? = null,
    val place_note: String? = null,
    val observed_at: String? = null,
    val submitted_at: String? = null,
    val updated_at: String? = null,
    val media: List<UploadedMediaDetailDto> = emptyList()
)
