/*
 * Holds one draft record: only id and ranking_type_id must be given, every other field defaults to
 * null, and the scores and media lists default to empty lists.
 */
package cz.lorlanex.ranking.data.dto

/**
 * Data-class equality compares every field, including both lists element by element.
 */
data class LocalDraftDto(
    val id: String,
    val period_id: Int? = null,
    val period_label: String? = null,
    val ranking_type_id: Int,
    val ranking_type_name: String? = null,
    val unit_id: Int? = null,
    val unit_name: String? = null,
    val part_id: Int? = null,
    val part_name: String? = null,
    val place_label: String? = null,
    val region_name: String? = null,
    val district_name: String? = null,
    val place_note: String? = null,
    val summary_public: String? = null,
    val summary_internal: String? = null,
    val observed_at: String? = null,
    val updated_at: String? = null,
    val scores: List<LocalDraftScoreDto> = emptyList(),
    val media: List<LocalDraftMediaDto> = emptyList(),
)
