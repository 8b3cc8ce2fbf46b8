package io.github.galtetor.walmobile.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import io.github.galtetor.walmobile.core.Settings
import io.github.galtetor.walmobile.core.SettingsPatch
import io.github.galtetor.walmobile.store.LocalApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoggingSectionSave(private val deps: SettingsDeps, private val state: MutableState<Settings?> = mutableStateOf(null)) {

    /** Saves [patch] through the local api and shows the settings as stored. */
    suspend fun savePatch(patch: SettingsPatch) {
        val api = deps.api
        state.value = LocalApi.io { api.applySettings(patch) }
    }

    /** Runs the vault on the text in [stateText] and stores the result in [target]. */
    suspend fun saveVault(stateText: MutableState<String>, target: MutableState<String?>) {
        val api = deps.api
        // The text is read before the thread switch, so the vault gets the value as it stood when
        // the call began.
        val input = stateText.value
        val vault = api.vault
        // Only rotateRecoveryKey runs on the IO dispatcher; target is written after returning to the
        // caller's context.
        target.value = withContext(Dispatchers.IO) { vault.rotateRecoveryKey(input) }
    }
}
