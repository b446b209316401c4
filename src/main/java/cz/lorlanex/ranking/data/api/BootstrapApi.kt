/*
 * A single Retrofit call that fetches the whole mobile bootstrap payload in one response.
 */
package cz.lorlanex.ranking.data.api

import cz.lorlanex.ranking.data.dto.BootstrapResponseDto
import retrofit2.http.GET

interface BootstrapApi {
    @GET("api/ranking/mobile/bootstrap")
    suspend fun bootstrap(): BootstrapResponseDto
}
