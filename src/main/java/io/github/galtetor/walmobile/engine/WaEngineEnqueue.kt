package io.github.galtetor.walmobile.engine

import androidx.compose.runtime.MutableState
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.str
import io.github.galtetor.walmobile.ui.screens.SettingsDeps
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/** Runs [block]; failures other than cancellation and [PageError] are reported, none is rethrown. */
internal suspend fun WaEngine.ingestBlock(tag: String, block: suspend () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        // Only cancellation and PageError are dropped silently; other exceptions are reported
        // under "ingest:<tag>", and a thrown Error still propagates.
        if (e !is CancellationException && e !is PageError) onNonFatal("ingest:$tag", e)
    }
}

internal suspend fun WaEngine.ensureIngestedContact(jid: String, u: JsonObject) {
    ingest.ensureContact(jid, u.str("name"), true)
}

private suspend fun reactToMessage(
    to: LocalSender?,
    row: Message,
    emoji: String
) { to?.react(row.id, emoji) }

private suspend fun changePassword(
    deps: SettingsDeps,
    textState: MutableState<*>,
    otherTextState: MutableState<*>
) {
    // Each cast throws ClassCastException if the runtime type differs.
    val api = deps.api
    val text = textState.value as String
    val otherText = otherTextState.value as String
    val vault = api.vault
    // changePassword runs on the IO dispatcher, with otherText (the current password) passed before text.
    withContext(Dispatchers.IO) { vault.changePassword(otherText, text) }
}
