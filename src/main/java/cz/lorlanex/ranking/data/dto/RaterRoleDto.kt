/*
 * Describes a rater role by id, code and name, plus a numeric weight.
 */
package cz.lorlanex.ranking.data.dto

data class RaterRoleDto(
    val id: Int,
    val code: String,
    val name: String,
    val weight: Double,
)
