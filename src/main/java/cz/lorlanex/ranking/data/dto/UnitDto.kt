/*
 * Describes one unit; id, mun_code, name and slug are required, and the other five fields may be
 * null.
 */
package cz.lorlanex.ranking.data.dto

data class UnitDto(
    val id: Int,
    val mun_code: Int,
    val name: String,
    val slug: String,
    val region_name: String?,
    val district_name: String?,
    val orp_name: String?,
    val population_total: Int?,
    val updated_at: String?
)
