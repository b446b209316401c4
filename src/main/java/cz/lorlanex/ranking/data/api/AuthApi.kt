/*
 * Declares the Retrofit endpoints for login, registration, password recovery and fetching the
 * current user. Each suspend call sends or receives DTOs on a path relative to the client's base
 * URL.
 */
package cz.lorlanex.ranking.data.api

import cz.lorlanex.ranking.data.dto.ForgotPasswordRequestDto
import cz.lorlanex.ranking.data.dto.ForgotPasswordResponseDto
import cz.lorlanex.ranking.data.dto.LoginRequestDto
import cz.lorlanex.ranking.data.dto.LoginResponseDto
import cz.lorlanex.ranking.data.dto.MeResponseDto
import cz.lorlanex.ranking.data.dto.RegisterRequestDto
import cz.lorlanex.ranking.data.dto.RegisterResponseDto
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface AuthApi {
    @POST("api/ranking/auth/login")
    suspend fun login(@Body body: LoginRequestDto): LoginResponseDto

    @POST("api/ranking/auth/register")
    suspend fun register(@Body body: RegisterRequestDto): RegisterResponseDto

    @POST("api/ranking/auth/forgot-password")
    suspend fun forgotPassword(@Body body: ForgotPasswordRequestDto): ForgotPasswordResponseDto

    /**
     * This call takes no arguments, so whatever identifies the caller must come from the HTTP
     * client's configuration rather than from this method.
     */
    @GET("api/ranking/auth/me")
    suspend fun me(): MeResponseDto
}
