/*
 * Checks parseApiError on Retrofit HttpExceptions built from raw responses. A JSON message is
 * shown as it is; a JSON body without a message, or a body that isn't JSON, falls back to a text
 * carrying the HTTP code.
 */
package cz.lorlanex.ranking.feature.auth

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class ApiErrorsTest {
    private fun httpError(code: Int, body: String) =
        HttpException(Response.error<Any>(code, body.toResponseBody("application/json".toMediaType())))

    @Test
    fun showsTheServersMessageElseTheHttpCode() {
        assertEquals("Neplatný e-mail nebo heslo.", parseApiError(httpError(401, """{"status":"error","message":"Neplatný e-mail nebo heslo."}""")))
        assertEquals("Server odpověděl chybou 502.", parseApiError(httpError(502, """{"status":"error"}""")))
        assertEquals("Server odpověděl chybou 500.", parseApiError(httpError(500, "<html>Internal error</html>")))
    }
}
