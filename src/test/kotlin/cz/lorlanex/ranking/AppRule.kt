package cz.lorlanex.ranking

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import cz.lorlanex.ranking.core.datastore.SessionStore
import cz.lorlanex.ranking.core.datastore.bootstrapCacheDataStore
import cz.lorlanex.ranking.core.datastore.localDraftDataStore
import cz.lorlanex.ranking.core.datastore.sessionDataStore
import cz.lorlanex.ranking.core.network.ApiClient
import cz.lorlanex.ranking.core.play.reviewPromptDataStore
import cz.lorlanex.ranking.data.api.AuthApi
import cz.lorlanex.ranking.data.dto.LoginRequestDto
import cz.lorlanex.ranking.stubs.RankingServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Runs before MainActivity starts (rule order 0): the server's stand-in on 127.0.0.1, the app
 * pointed at it, every store emptied, and with signedIn the seeded rater's session saved, expiring
 * at expiresAt (null: no expiry).
 */
class AppRule(private val signedIn: Boolean = true, private val expiresAt: Long? = null) : ExternalResource() {
    val server = RankingServer()
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        System.setProperty("ranking.api.url", server.start())
        runBlocking {
            listOf(context.sessionDataStore, context.localDraftDataStore, context.bootstrapCacheDataStore, context.reviewPromptDataStore)
                .forEach { store -> store.edit { it.clear() } }
            if (signedIn) {
                val login = ApiClient.create(context).create(AuthApi::class.java)
                    .login(LoginRequestDto(RankingServer.SEEDED_EMAIL, RankingServer.SEEDED_PASSWORD, "test"))
                SessionStore(context).saveSession(login.access_token, expiresAt, login.user.display_name)
            }
        }
    }

    override fun after() {
        // Compose keeps one AndroidUiDispatcher per process; a callback of it still queued when
        // Robolectric resets the main looper is dropped and stalls later tests (robolectric#7055).
        shadowOf(Looper.getMainLooper()).idle()
        server.shutdown()
    }
}

