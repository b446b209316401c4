/*
 * Closed set of navigation targets, each a singleton object holding a fixed route string; no route
 * contains argument placeholders.
 */
package cz.lorlanex.ranking.app.navigation

/**
 * Sealed, so a when over AppDestination can be exhaustive without an else branch.
 */
sealed class AppDestination(val route: String) {
    data object Login : AppDestination("login")
    data object ForgotPassword : AppDestination("forgot-password")
    data object Register : AppDestination("register")
    data object Dashboard : AppDestination("dashboard")
    data object PlacePicker : AppDestination("place-picker")
    data object CriterionGuide : AppDestination("criterion-guide")
    data object RatingEditor : AppDestination("rating-editor")
    data object MediaUpload : AppDestination("media-upload")
    data object Drafts : AppDestination("drafts")
}
