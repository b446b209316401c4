/*
 * Root composable that creates one nav controller and one AppState and passes both to the
 * navigation graph, so every destination shares them.
 */
package cz.lorlanex.ranking.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.compose.rememberNavController
import cz.lorlanex.ranking.app.navigation.AppNavGraph

@Composable
fun RankingApp() {
    val navController = rememberNavController()
    val appState = remember { AppState() }

    AppNavGraph(
        navController = navController,
        appState = appState
    )
}
