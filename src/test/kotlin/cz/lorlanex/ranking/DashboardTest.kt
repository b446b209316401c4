/*
 * Checks the signed-in dashboard and its methodology screen against RankingServer. It covers
 * falling back to the last stored sync when the server is gone, the order of the lite criteria,
 * and starting and failing audio guides. AppRule saves the seeded rater's session, so MainActivity
 * opens straight on the dashboard, and each test first waits for the signed-in line. Playback runs
 * on Robolectric's ShadowMediaPlayer, which can only prepare data sources that were registered
 * beforehand with addMediaInfo or addException.
 */
package cz.lorlanex.ranking

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun withTheServerDownTheDashboardShowsTheLastSync() {
        waitForText("Přihlášený uživatel: Jana Hodnotitelová")
        app.server.shutdown()
        // With the server shut down, recreating the activity makes the dashboard load again with
        // nothing to reach.
        compose.activityRule.scenario.recreate()

        waitForText("Pracuješ offline z poslední synchronizace dat.")
        compose.onNodeWithText("Pracuješ s poslední uloženou synchronizací.").assertExists()
        compose.onNodeWithText("Přihlášený uživatel: Jana Hodnotitelová").assertExists()
    }

    @Test
    fun methodologyListsTheLiteCriteriaAndPlaysTheAudioGuide() {
        waitForText("Přihlášený uživatel:", substring = true)
        // Registers a 60-second clip for Zeleň's guide URL so the player can prepare it; the URL
        // has to match the one the app asks for.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("https://media.example/media/guides/zelen.mp3"),
            ShadowMediaPlayer.MediaInfo(60_000, 0),
        )
        compose.onNodeWithText("Jak hodnotit").performScrollTo().performClick()

        val byOrder = listOf("Veřejný prostor", "Zeleň", "Doprava", "Bezpečí", "Služby")
        // These are the top edges of the five names in list order; if they are already sorted, the
        // names are laid out in this order.
        val tops = byOrder.map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        // This name must be absent, so only the five names above are listed.
        compose.onNodeWithText("Občanský život").assertDoesNotExist()
        // Doprava, third by sort_order, has no audio path.
        compose.onAllNodesWithText("▶")[2].assertIsNotEnabled()

        compose.onNodeWithText("Zeleň").performClick()
        waitForText("Co to znamená")
        compose.onNodeWithText("Jak číst skóre").assertExists()
        compose.onNodeWithText("Přehrát audio nápovědu").performClick()
        // The button label turning to the pause wording means playback started.
        waitForText("Pozastavit audio nápovědu")
    }

    @Test
    fun aGuideThatCannotStartStopsThePlayingOneAndShowsTheError() {
        waitForText("Přihlášený uživatel:", substring = true)
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("https://media.example/media/guides/zelen.mp3"),
            ShadowMediaPlayer.MediaInfo(60_000, 0),
        )
        // Preparing Bezpečí's URL throws this IOException, and its message is what the screen is
        // expected to show.
        ShadowMediaPlayer.addException(
            DataSource.toDataSource("https://media.example/media/guides/bezpeci.mp3"),
            IOException("Audio nelze načíst."),
        )
        compose.onNodeWithText("Jak hodnotit").performScrollTo().performClick()
        // Zeleň and Bezpečí, second and fourth by sort_order, have audio.
        compose.onAllNodesWithText("▶")[1].performClick()
        // The pause mark appears once Zeleň's guide is playing.
        waitForText("||")

        compose.onAllNodesWithText("▶")[2].performClick()
        waitForText("Audio nelze načíst.")
        compose.mainClock.advanceTimeBy(1_000)
        // The clock is moved on one second first; no pause mark left means the failed start also
        // stopped Zeleň's playback.
        compose.onNodeWithText("||").assertDoesNotExist()
    }
}
