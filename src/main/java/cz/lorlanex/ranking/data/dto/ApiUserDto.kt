/*
 * The server's user record, including the rater roles that preferredRaterRole chooses among.
 */
package cz.lorlanex.ranking.data.dto

data class ApiUserDto(
    val id: Int,
    val email: String,
    val display_name: String,
    val roles: List<String>,
    val default_rater_role_id: Int? = null,
    val available_rater_roles: List<RaterRoleDto> = emptyList(),
)
