package io.github.galtetor.walmobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.ui.screens.SettingsDeps
import io.github.galtetor.walmobile.ui.screens.SettingsScreen

/**
 * Body of the settings destination. Scope and backStackEntry are never read, and [status] is the
 * engine's state when the graph was built, so the screen reads that state live.
 */
internal class SettingsScreenContent(
    private val session: Session,
    private val graph: AppGraph,
    private val status: WaStatus,
) : RouteContent {
    @Composable
    override operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        SettingsScreen(
            SettingsDeps(session.graph.api, graph, graph.engine.status.collectAsState().value),
        )
    }
}
