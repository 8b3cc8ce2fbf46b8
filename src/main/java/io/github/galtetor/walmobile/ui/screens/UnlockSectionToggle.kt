package io.github.galtetor.walmobile.ui.screens

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import io.github.galtetor.walmobile.core.ApiException
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.security.Biometric

internal suspend fun toggleUnlock(
    on: Boolean,
    context: Context,
    graph: AppGraph,
    hasBio: MutableState<Boolean>,
) {
    val vault = graph.vault
    // Enabling needs API 30 or higher; below that, turning on is refused and nothing changes.
    if (on && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) throw ApiException.validation("Fingerprint unlock needs Android 11 or newer.")
    if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Biometric.enable(context, vault)
    } else {
        Biometric.disable(vault)
    }
    // hasBio follows the requested value once it was carried out.
    hasBio.value = on
}
