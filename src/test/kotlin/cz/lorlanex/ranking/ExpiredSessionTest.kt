/*
 * Starts MainActivity over a session that AppRule stored with an expiry an hour in the past. It
 * checks that the app opens on the login form, and that signing in again stores a session expiring
 * in the future.
 */
package cz.lorlanex.ranking

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cz.lorlanex.ranking.core.datastore.SessionStore
import cz.lorlanex.ranking.stubs.RankingServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity started over a stored session whose expiresAt passed an hour ago. */
@RunWith(RobolectricTestRunner::class)
class ExpiredSessionTest {
    /**
     * AppRule still logs in for real, so RankingServer knows the token; only the stored expiresAt
     * is in the past.
     */
    @get:Rule(order = 0) val app = AppRule(expiresAt = System.currentTimeMillis() - 3_600_000)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun anExpiredSessionShowsTheFormAndSigningInAgainReachesTheDashboard() {
        compose.onNodeWithText("Přihlášení").assertIsDisplayed()
        compose.onNodeWithText("E-mail").performTextInput(RankingServer.SEEDED_EMAIL)
        compose.onNodeWithText("Heslo").performTextInput(RankingServer.SEEDED_PASSWORD)
        compose.onNodeWithText("Přihlásit se").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Přihlášený uživatel: Jana Hodnotitelová").fetchSemanticsNodes().isNotEmpty() }

        // The new sign-in replaced the session, so the next start forwards past the form.
        assertTrue(runBlocking { SessionStore(app.context).session.first() }.expiresAt!! > System.currentTimeMillis())
    }
}
