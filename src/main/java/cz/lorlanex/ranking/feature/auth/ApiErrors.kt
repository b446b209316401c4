package cz.lorlanex.ranking.feature.auth

import com.google.gson.Gson
import cz.lorlanex.ranking.data.dto.ApiStatusResponseDto
import retrofit2.HttpException

/**
 * The message of a JSON error body ({"status":"error","message":"…"}). An empty, malformed or
 * message-less body gives a text with the HTTP code instead.
 */
fun parseApiError(httpError: HttpException): String {
    val message = try {
        httpError.response()?.errorBody()?.string()
            ?.let { Gson().fromJson(it, ApiStatusResponseDto::class.java) }
            ?.message
    } catch (e: Exception) {
        null
    }
    return message?.takeIf { it.isNotBlank() } ?: "Server odpověděl chybou ${httpError.code()}."
}

// The text a failed auth request shows: the server's message for HTTP errors, otherwise the
// exception's own message or the fallback.
internal fun authErrorText(error: Exception, fallback: String): String =
    if (error is HttpException) parseApiError(error) else error.message ?: fallback
