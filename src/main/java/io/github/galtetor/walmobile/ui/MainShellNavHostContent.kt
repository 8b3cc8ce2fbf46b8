package io.github.galtetor.walmobile.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.ui.screens.ChatListViewModel
import io.github.galtetor.walmobile.ui.theme.WaColors

/** Hosts the main navigation graph, starting at the chat list. */
internal class MainShellNavHostContent(
    private val actions: MessageActions,
    private val controller: NavHostController,
    private val graph: AppGraph,
    private val link: EngineLink,
    private val model: ChatListViewModel,
    private val query: String,
    private val session: Session,
    private val showAll: Boolean,
    private val state: LazyListState,
    private val status: WaStatus,
    private val colors: WaColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on every constructor value, so a change to any of them, such as each edit of
        // query, builds a fresh MainShellNavGraph and hands NavHost a new builder.
        val navGraph = remember(showAll, model, controller, state, colors, session, actions, query, link, status, graph) {
            MainShellNavGraph(
                state = state,
                controller = controller,
                status = status,
                graph = graph,
                session = session,
                link = link,
                actions = actions,
                model = model,
                colors = colors,
                query = query,
                showAll = showAll,
            )
        }
        // The back stack starts at ChatsRoute, so the builder must register ChatsRoute or NavHost
        // cannot resolve its start destination.
        NavHost(
            navController = controller,
            startDestination = ChatsRoute,
            modifier = Modifier.fillMaxSize(),
            builder = navGraph,
        )
    }
}
