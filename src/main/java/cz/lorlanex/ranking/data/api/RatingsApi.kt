/*
 * Retrofit endpoints for saving, listing, inspecting, deleting and submitting ratings and their
 * media. Ratings and media are addressed by integer ids passed as query parameters. saveRating
 * instead sends a JSON body, and uploadMedia builds a multipart form. Because these are suspend
 * functions, a non-2xx reply surfaces as an exception rather than as a DTO.
 */
package cz.lorlanex.ranking.data.api

import cz.lorlanex.ranking.data.dto.ApiStatusResponseDto
import cz.lorlanex.ranking.data.dto.MediaListResponseDto
import cz.lorlanex.ranking.data.dto.MyRatingsResponseDto
import cz.lorlanex.ranking.data.dto.RatingDetailResponseDto
import cz.lorlanex.ranking.data.dto.SaveRatingRequestDto
import cz.lorlanex.ranking.data.dto.SaveRatingResponseDto
import cz.lorlanex.ranking.data.dto.UploadMediaResponseDto
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface RatingsApi {
    @POST("api/ranking/mobile/save-rating")
    suspend fun saveRating(@Body body: SaveRatingRequestDto): SaveRatingResponseDto

    @GET("api/ranking/mobile/my-ratings/")
    suspend fun myRatings(): MyRatingsResponseDto

    @GET("api/ranking/mobile/rating-detail/")
    suspend fun ratingDetail(@Query("rating_id") ratingId: Int): RatingDetailResponseDto

    /**
     * The file part has no name in its annotation, so Retrofit requires a MultipartBody.Part that
     * already carries its own form name and filename. Each of the three text fields must be
     * wrapped as a RequestBody.
     */
    @Multipart
    @POST("api/ranking/mobile/media-upload/")
    suspend fun uploadMedia(
        @Part("rating_id") ratingId: RequestBody,
        @Part("media_type") mediaType: RequestBody,
        @Part("caption") caption: RequestBody,
        @Part file: MultipartBody.Part,
    ): UploadMediaResponseDto

    @GET("api/ranking/mobile/media-list/")
    suspend fun mediaList(@Query("rating_id") ratingId: Int): MediaListResponseDto

    /**
     * This is a POST that carries the id only in the query string and sends no body.
     */
    @POST("api/ranking/mobile/media-delete/")
    suspend fun deleteMedia(@Query("media_id") mediaId: Int): ApiStatusResponseDto

    @POST("api/ranking/mobile/rating-delete/")
    suspend fun deleteRating(@Query("rating_id") ratingId: Int): ApiStatusResponseDto

    @POST("api/ranking/mobile/submit-draft/")
    suspend fun submitDraft(@Query("rating_id") ratingId: Int): ApiStatusResponseDto
}
