/*
 * Carries a period's year, label, status and nullable publish and update timestamps.
 */
package cz.lorlanex.ranking.data.dto

data class PeriodDto(
    val id: Int,
    val year: Int,
    val label: String,
    val status: String,
    val published_at: String?,
    val updated_at: String?,
)
