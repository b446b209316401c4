@file:JvmName("BootstrapCacheStoreKt")

package cz.lorlanex.ranking.core.datastore

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate gives one DataStore instance for this file per process.
 */
internal val Context.bootstrapCacheDataStore by preferencesDataStore(name = "ranking_bootstrap_cache")
