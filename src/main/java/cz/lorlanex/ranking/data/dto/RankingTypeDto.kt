/*
 * Pairs a ranking type's numeric id with its code and name.
 */
package cz.lorlanex.ranking.data.dto

data class RankingTypeDto(
    val id: Int,
    val code: String,
    val name: String,
)
