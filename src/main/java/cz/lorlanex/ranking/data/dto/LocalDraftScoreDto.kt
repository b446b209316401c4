/*
 * Pairs one criterion id with its numeric score for a draft.
 */
package cz.lorlanex.ranking.data.dto

data class LocalDraftScoreDto(
    val criterion_id: Int,
    val score: Double,
)
