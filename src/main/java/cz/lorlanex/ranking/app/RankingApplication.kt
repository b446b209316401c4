/*
 * Application subclass that declares no members, so it behaves as the default Application.
 */
package cz.lorlanex.ranking.app

import android.app.Application

class RankingApplication : Application()
