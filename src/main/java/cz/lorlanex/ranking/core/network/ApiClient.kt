package cz.lorlanex.ranking.core.network

import android.content.Context
import cz.lorlanex.ranking.core.datastore.SessionStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit client of the ranking server. The base URL is https://portal.example/ unless
 * the system property ranking.api.url names another one.
 */
object ApiClient {
    private const val DEFAULT_BASE_URL = "https://portal.example/"

    fun create(context: Context): Retrofit {
        val sessionStore = SessionStore(context.applicationContext)
        val httpClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                // The token is read for every request, so a sign-in or sign-out takes effect at once.
                val token = runBlocking { sessionStore.session.first().accessToken }
                val request = if (token.isNullOrBlank()) {
                    chain.request()
                } else {
                    chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                }
                chain.proceed(request)
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(System.getProperty("ranking.api.url") ?: DEFAULT_BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
