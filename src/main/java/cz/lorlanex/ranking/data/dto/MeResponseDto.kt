/*
 * Reply that pairs a status string with a single user record.
 */
package cz.lorlanex.ranking.data.dto

data class MeResponseDto(
    val status: String,
    val user: ApiUserDto,
)
