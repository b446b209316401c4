/*
 * Describes one rating with its ids, optional unit, part, period and place labels, status fields,
 * summaries and observation time.
 */
package cz.lorlanex.ranking.data.dto

/**
 * Only id, ranking_type_id and status have no default, and every other field defaults to null.
 */
data class MobileRatingDetailDto(
    val id: Int,
    val ranking_type_id: Int,
    val unit_id: Int? = null,
    val unit_name: String? = null,
    val part_id: Int? = null,
    val part_name: String? = null,
    val period_id: Int? = null,
    val period_label: String? = null,
    val status: String,
    val assignment_status: String? = null,
    val place_label: String? = null,
    val region_name: String? = null,
    val district_name: String? = null,
    val place_note: String? = null,
    val summary_public: String? = null,
    val summary_internal: String? = null,
    val observed_at: String? = null,
)
