/*
 * Holds one criterion's score with optional extra text and internal note.
 */
package cz.lorlanex.ranking.data.dto

data class RatingScoreRequestDto(
    val criterion_id: Int,
    val score: Double,
    val extra_text: String = "",
    val internal_note: String = "",
)
