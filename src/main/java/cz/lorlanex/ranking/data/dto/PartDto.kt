/*
 * Describes one part linked to its unit by unit_id; slug, population and updated_at may be null.
 */
package cz.lorlanex.ranking.data.dto

data class PartDto(
    val id: Int,
    val unit_id: Int,
    val name: String,
    val slug: String?,
    val part_type: String,
    val population: Int?,
    val sort_order: Int,
    val updated_at: String?
)
