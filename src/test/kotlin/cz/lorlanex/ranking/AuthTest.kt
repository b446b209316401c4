/*
 * Drives the sign-in, registration and forgotten-password screens through MainActivity by typing
 * into and clicking nodes found by their Czech labels, against RankingServer with no stored
 * session. Rule order 0 runs AppRule, which clears the stores and points the app at RankingServer,
 * before order 1 launches the activity, so each test starts on the login form. The shows helper
 * asserts at once without waiting, while awaitText polls, so replies that come back from
 * RankingServer go through awaitText.
 */
package cz.lorlanex.ranking

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cz.lorlanex.ranking.stubs.RankingServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sign-in screens through MainActivity, against the server's stand-in. */
@RunWith(RobolectricTestRunner::class)
// Tall enough for the whole registration form, so nothing needs scrolling.
@Config(qualifiers = "w360dp-h640dp")
class AuthTest {
    @get:Rule(order = 0) val app = AppRule(signedIn = false)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun type(label: String, value: String) = compose.onNodeWithText(label).performTextInput(value)
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun shows(text: String) = compose.onNodeWithText(text).assertIsDisplayed()
    /**
     * Polls the semantics tree until some node has exactly this text, and fails with a timeout
     * after 10 000 ms.
     */
    private fun awaitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun login(email: String, password: String) {
        type("E-mail", email)
        type("Heslo", password)
        click("Přihlásit se")
    }

    private fun fillRegistration() {
        type("Jméno", "Petr Nový")
        type("E-mail", "petr@example.cz")
        type("Heslo", "tajne-heslo")
    }

    @Test
    fun wrongPasswordShowsServerMessageAndStaysOnLogin() {
        // RankingServer would answer an empty login with its 401 wording, so this different
        // message comes from the screen's own check.
        click("Přihlásit se")
        shows("Vyplň e-mail i heslo.")
        login(RankingServer.SEEDED_EMAIL, "spatne-heslo")
        awaitText("Neplatný e-mail nebo heslo.")
        // The screen title is still shown, so a refused login leaves the form in place.
        shows("Přihlášení")
    }

    @Test
    fun seededAccountSignsInToDashboard() {
        login(RankingServer.SEEDED_EMAIL, RankingServer.SEEDED_PASSWORD)
        // The seeded rater's display_name in stubs/ranking-data.json.
        awaitText("Přihlášený uživatel: Jana Hodnotitelová")
    }

    @Test
    fun registrationWithoutBothConsentsSendsNothing() {
        click("Registrace")
        // The empty form is submitted first to get the missing-fields message; then only the
        // privacy consent is ticked.
        click("Zaregistrovat se")
        shows("Vyplň jméno, e-mail i heslo.")
        fillRegistration()
        click("Souhlasím se zásadami ochrany osobních údajů")
        click("Zaregistrovat se")
        // This wording differs from RankingServer's 400 message for missing consents, so the
        // screen refuses the form before sending a request.
        shows("Bez obou souhlasů se nelze registrovat.")
        // No account was created: the same credentials are refused at login.
        click("Zpět na přihlášení")
        login("petr@example.cz", "tajne-heslo")
        // awaitText is needed here because this reply comes from RankingServer's login, which
        // finds no user with that e-mail.
        awaitText("Neplatný e-mail nebo heslo.")
    }

    @Test
    fun registrationWithBothConsentsReachesDashboard() {
        click("Registrace")
        fillRegistration()
        click("Souhlasím se zásadami ochrany osobních údajů")
        click("Souhlasím s podmínkami používání")
        click("Zaregistrovat se")
        // The name typed in fillRegistration shows on the dashboard, so the session returned by
        // register was stored and used.
        awaitText("Přihlášený uživatel: Petr Nový")
    }

    @Test
    fun forgottenPasswordShowsServerAnswer() {
        click("Zapomenuté heslo")
        type("E-mail", RankingServer.SEEDED_EMAIL)
        click("Odeslat odkaz")
        awaitText("Pokud účet s tímto e-mailem existuje, poslali jsme na něj odkaz pro obnovu hesla.")
        shows("Odkaz platí 24 h.")

        // RankingServer reads this @Volatile flag on each request, so flipping it mid-test changes
        // the next answer without a restart.
        app.server.passwordResetEnabled = false
        click("Odeslat odkaz")
        awaitText("Obnova hesla je teď vypnutá. Obrať se na správce.")
        // onNodeWithText matches whole texts by default, so a separate node with just this shorter
        // text must be shown too.
        shows("Obnova hesla je teď vypnutá.")
    }
}
