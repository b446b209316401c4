/*
 * A wrapper that pairs the status string with the bootstrap payload.
 */
package cz.lorlanex.ranking.data.dto

data class BootstrapResponseDto(
    val status: String,
    val bootstrap: BootstrapPayloadDto,
)
