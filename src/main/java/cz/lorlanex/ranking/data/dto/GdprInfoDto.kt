/*
 * Every field is nullable and defaults to null, so the object can be built with no arguments.
 */
package cz.lorlanex.ranking.data.dto

data class GdprInfoDto(
    val version: String? = null,
    val privacy_policy_url: String? = null,
    val registration_enabled: Boolean? = null,
)
