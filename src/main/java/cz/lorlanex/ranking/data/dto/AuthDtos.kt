/*
 * Picks a user's rater role: the role matching the default id if it is listed, else the first
 * available role, else null. For example, default 5 with roles [1,3] gives role 1.
 */
package cz.lorlanex.ranking.data.dto

fun ApiUserDto.preferredRaterRole(): RaterRoleDto? {
    val defaultId = default_rater_role_id
    if (defaultId != null) {
    val defaultRole = available_rater_roles.firstOrNull { it.id == defaultId }
    if (defaultRole != null) return defaultRole
    }
    return available_rater_roles.firstOrNull()
}
