/*
 * Android entry activity that hands its whole window to Compose, drawing the app from RankingApp.
 */
package cz.lorlanex.ranking

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import cz.lorlanex.ranking.app.RankingApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            RankingApp()
        }
    }
}
