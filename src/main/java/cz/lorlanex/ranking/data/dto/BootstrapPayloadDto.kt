/*
 * Bundles the user with the reference lists of types, criteria, units, parts and periods, plus
 * synced_at as a raw string.
 */
package cz.lorlanex.ranking.data.dto

data class BootstrapPayloadDto(
    val user: ApiUserDto,
    val types: List<RankingTypeDto>,
    val criteria: List<CriterionDto>,
    val units: List<UnitDto>,
    val parts: List<PartDto>,
    val periods: List<PeriodDto>,
    val synced_at: String,
)
