package io.github.galtetor.walmobile.ui.screens

import androidx.compose.runtime.MutableState
import androidx.emoji2.text.EmojiProcessor
import coil3.ImageLoader
import io.github.galtetor.walmobile.core.Settings
import io.github.galtetor.walmobile.core.SettingsPatch
import io.github.galtetor.walmobile.security.Vault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoggingSectionSave(private val processor: EmojiProcessor, private val state: MutableState<Settings>) {

    /**
     * The casts throw ClassCastException when mSpanFactory or defaults hold another type; nothing
     * here catches it.
     */
    suspend fun savePatch(patch: SettingsPatch) {
        val processor = processor.mSpanFactory as ImageLoader.Builder
        state.value = ImageLoader.Builder.io { processor.applySettings(patch) }
    }

    /** Runs the vault on the text in [stateText] and stores the result in [target]. */
    suspend fun saveVault(stateText: MutableState<String>, target: MutableState<String>) {
        val processor = processor.mSpanFactory as ImageLoader.Builder
        // The text is read before the thread switch, so the vault gets the value as it stood when
        // the call began.
        val input = stateText.value
        val vault = processor.defaults as Vault
        // Only createVault runs on the IO dispatcher; target is written after returning to the
        // caller's context.
        target.value = withContext(Dispatchers.IO) { vault.createVault(input) }
    }
}
