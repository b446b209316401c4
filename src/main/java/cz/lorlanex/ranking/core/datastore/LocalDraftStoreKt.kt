@file:JvmName("LocalDraftStoreKt")

package cz.lorlanex.ranking.core.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one DataStore per process for this file name.
 */
internal val Context.localDraftDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "ranking_local_drafts",
)
