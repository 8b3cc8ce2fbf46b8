/*
 * Three suspend loaders each read one value through the api held by the SettingsDeps inside
 * LocalApi.io and write the result into a Compose MutableState the caller owns, so the UI
 * recomposes when it changes.
 */
package io.github.galtetor.walmobile.ui.screens

import androidx.compose.runtime.MutableState
import io.github.galtetor.walmobile.core.Settings
import io.github.galtetor.walmobile.store.LocalApi
import io.github.galtetor.walmobile.store.StorageInfo
import io.github.galtetor.walmobile.store.readAuditRows
import io.github.galtetor.walmobile.store.readSettings
import io.github.galtetor.walmobile.store.readStorageInfo

/** Loads audit rows, settings and storage info off the main thread; a failed load yields an empty list or null. */
class SettingsAuditSectionLoader(private val code: SettingsDeps) {

    /**
     * Being operator invoke, this runs as loader(rows).
     */
    suspend operator fun invoke(rows: MutableState<List<*>?>) {
    val rowsResult = runCatching {
        // The api is read inside runCatching, so an exception from that lookup is caught as well.
        val api = code.api
        LocalApi.io { readAuditRows(api) }
    };
    // Unlike the other two loaders, a failed read stores an empty list here, so afterwards this
    // state never holds null.
    rows.value = rowsResult.getOrNull() ?: emptyList<Any?>();
    }

    suspend fun loadSettings(settings: MutableState<Settings?>) {
    val settingsResult = runCatching {
        val api = code.api
        LocalApi.io { readSettings(api) }
    };
    settings.value = settingsResult.getOrNull();
    }

    suspend fun loadStorage(storage: MutableState<StorageInfo?>) {
    val storageResult = runCatching {
        val api = code.api
        LocalApi.io { readStorageInfo(api) }
    };
    storage.value = storageResult.getOrNull();
    }
}
