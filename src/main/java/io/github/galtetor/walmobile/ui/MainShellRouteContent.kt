package io.github.galtetor.walmobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import io.github.galtetor.walmobile.core.SearchResponse
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.ui.screens.DeletedScreen
import io.github.galtetor.walmobile.ui.screens.DeletedViewModel
import io.github.galtetor.walmobile.ui.screens.SearchScreen
import io.github.galtetor.walmobile.ui.screens.SearchViewModel
import io.github.galtetor.walmobile.ui.screens.WaWebScreen

/**
 * Destination content for the deleted-messages screen (variant 0) and the search screen (any other
 * variant).
 */
class MainShellRouteContent(
    @JvmField val session: Session,
    @JvmField val navController: NavHostController,
    @JvmField val variant: Byte,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        when (variant.toInt()) {
            0 -> {
                // Deleted messages screen
                // One DeletedViewModel per session, e.g. session id s1 gives "deleted:s1".
                val key = "deleted:${session.id}"
                // The factory holds only the DeletedViewModel initializer.
                val model = viewModel(key = key) { MainShellViewModelFactory(session, 0)(this) as DeletedViewModel }
                val onNavigate = remember(navController) { MainShellOpenChatLambda(navController) }
                DeletedScreen(model, onNavigate)
            }
            else -> {
                // Search screen
                val entry = backStackEntry
                val route = entry.toRoute<SearchRoute>()
                // The query is part of the key, so each search route gets its own model, e.g.
                // session id s1 and query "cat" give "search:s1:cat".
                val key = "search:${session.id}:${route.q}"
                val model = viewModel(key = key) { SearchViewModel(session, route.q) }
                val query = model.query
                // The query callback and the run callback each take their own remembered slot,
                // and both are rebuilt only when the model instance changes.
                val queryChange = remember(model) { { q: String -> model.query = q } }
                val result: SearchResponse? = model.result
                val error = model.error
                val busy = model.busy
                // A bound reference to this model's run, so a remembered value never
                // points at a previous model.
                val run = remember(model) { model::run }
                val onNavigate = remember(navController) { MainShellOpenChatLambda(navController) }
                SearchScreen(query, queryChange, result, error, busy, run,
                    onNavigate)
            }
        }
    }
}

/** Destination content for the WhatsApp Web screen. */
class WaWebScreenContent(
    private val link: EngineLink,
    private val status: WaStatus,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // WhatsApp Web screen
        WaWebScreen(link, status)
    }
}
