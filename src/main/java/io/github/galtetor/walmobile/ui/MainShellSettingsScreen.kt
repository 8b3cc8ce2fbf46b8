package io.github.galtetor.walmobile.ui

import androidx.compose.runtime.Composable
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.ui.screens.SettingsDeps
import io.github.galtetor.walmobile.ui.screens.SettingsScreen

/**
 * Body of the settings destination. Only the session, graph and status passed in here shape the
 * screen.
 */
internal class MainShellSettingsScreen(
    private val session: Session,
    private val graph: AppGraph,
    private val status: WaStatus,
) {
    @Composable
    operator fun invoke() {
        SettingsScreen(
            SettingsDeps(session.graph.api, graph, status),
        )
    }
}
