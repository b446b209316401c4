/*
 * Holds one criterion with its weight, sort position, list of scale labels and a nested guide of
 * explanatory texts.
 */
package cz.lorlanex.ranking.data.dto

data class CriterionDto(
    val id: Int,
    val ranking_type_id: Int,
    val code: String,
    val name: String,
    val weight: Double,
    val sort_order: Int,
    val intro: String,
    val scale: List<String>,
    val guide: CriterionGuideDto,
)
