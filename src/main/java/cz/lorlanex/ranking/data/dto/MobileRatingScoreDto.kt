/*
 * Holds the score for one criterion; only criterion_id is required, so the score and both notes
 * may be null.
 */
package cz.lorlanex.ranking.data.dto

data class MobileRatingScoreDto(
    val criterion_id: Int,
    val score: Double? = null,
    val extra_text: String? = null,
    val internal_note: String? = null
)
