package io.github.galtetor.walmobile.ui

import androidx.compose.animation.AnimatedContentScopeImpl
import androidx.compose.runtime.GapComposer
import androidx.emoji2.text.EmojiProcessor
import androidx.navigation.NavBackStackEntry
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.ui.screens.SettingsScreen

/**
 * Body of the settings destination. Scope, entry and changed are never read, so only the session,
 * graph and status passed in here shape the screen.
 */
internal class MainShellSettingsScreen(
    private val session: Session,
    private val graph: AppGraph,
    private val status: WaStatus,
) : Function4<AnimatedContentScopeImpl, NavBackStackEntry, GapComposer, Int, Unit> {
    override operator fun invoke(
        scope: AnimatedContentScopeImpl,
        entry: NavBackStackEntry,
        composer: GapComposer,
        changed: Int,
    ) {
        SettingsScreen(
            EmojiProcessor(session.graph.api, graph, status),
            composer,
            8,
        )
    }
}
