package io.github.galtetor.walmobile.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.ui.screens.ChatListViewModel
import io.github.galtetor.walmobile.ui.theme.WaColors

/** Registers the destinations of the main navigation graph. */
internal class MainShellNavGraph(
    private val state: LazyListState,
    private val controller: NavHostController,
    private val status: WaStatus,
    private val graph: AppGraph,
    private val session: Session,
    private val link: EngineLink,
    private val actions: MessageActions,
    private val model: ChatListViewModel,
    private val colors: WaColors,
    private val query: String,
    private val showAll: Boolean,
) : (NavGraphBuilder) -> Unit {
    /**
     * Each call registers all six destinations; a route left out here cannot be navigated to.
     */
    override fun invoke(builder: NavGraphBuilder) {
        // ChatsRoute and ChatRoute receive the same LazyListState, showAll and model, so both
        // screens read and move one list scroll position.
        builder.composable<ChatsRoute>(
            content = ChatsScreenContent(state, controller, showAll, model, colors),
        )
        builder.composable<ChatRoute>(
            content = ChatScreenContent(session, state, controller, actions, showAll, query, model, colors),
        )
        // DeletedRoute and SearchRoute share MainShellRouteContent; only the kind argument, 0 or
        // 1, tells them apart.
        builder.composable<DeletedRoute>(
            content = MainShellRouteContent(session, controller, 0),
        )
        builder.composable<SearchRoute>(
            content = MainShellRouteContent(session, controller, 1),
        )
        builder.composable<WaWebRoute>(
            content = WaWebScreenContent(link, status, 0),
        )
        builder.composable<SettingsRoute>(
            content = SettingsScreenContent(session, graph, status),
        )
    }
}
