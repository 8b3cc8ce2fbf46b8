/*
 * Draws two routes from one class, chosen by variant: the deleted-messages screen and the search
 * screen. Each branch gets or creates its view model from the current ViewModelStoreOwner under a
 * key built from the session id, plus the query for search. Each also gives its screen a
 * remembered callback that opens a chat through navController. Either branch throws when there is
 * no store owner.
 */
package io.github.galtetor.walmobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import io.github.galtetor.walmobile.core.SearchResponse
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.ui.screens.DeletedScreen
import io.github.galtetor.walmobile.ui.screens.DeletedViewModel
import io.github.galtetor.walmobile.ui.screens.SearchScreen
import io.github.galtetor.walmobile.ui.screens.SearchViewModel

/**
 * Destination content for the deleted-messages screen (variant 0) and the search screen (any other
 * variant).
 */
class MainShellRouteContent(
    @JvmField val session: Session,
    @JvmField val navController: NavHostController,
    @JvmField val variant: Byte,
) : RouteContent {

    /**
     * Any byte other than 0 draws the search screen.
     */
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        when (variant.toInt()) {
            0 -> {
                // Deleted messages screen
                // One DeletedViewModel per session, e.g. session id s1 gives "deleted:s1".
                val key = "deleted:${session.id}"
                // The initializer is rebuilt only when the session instance changes.
                val factoryLambda = remember(session) { MainShellViewModelFactory(session, 0.toByte()) }
                // Built anew on each composition, but it only calls the remembered factory and
                // casts the result. viewModel calls it only when no model exists under key.
                val initializer: CreationExtras.() -> DeletedViewModel = { factoryLambda(this) as DeletedViewModel }
                val owner = LocalViewModelStoreOwner.current
                if (owner != null) {
                    val viewModelClass = DeletedViewModel::class
                    // The factory holds only the DeletedViewModel initializer.
                    val factoryBuilder = InitializerViewModelFactoryBuilder()
                    factoryBuilder.addInitializer(DeletedViewModel::class, initializer)
                    val model = viewModel(viewModelClass, owner, key, factoryBuilder.build())
                    // Remembered per navController, so DeletedScreen keeps one callback across
                    // recompositions.
                    val onNavigate = remember(navController) { MainShellOpenChatLambda(navController) }
                    DeletedScreen(model, onNavigate)
                } else {
                    // error throws IllegalStateException, which fails composition.
                    error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                }
            }
            else -> {
                // Search screen
                val entry = backStackEntry
                // The query comes from the route arguments, so each search route instance carries
                // its own query.
                val route = entry.toRoute<SearchRoute>()
                // The query is part of the key, so each search route gets its own model, e.g.
                // session id s1 and query "cat" give "search:s1:cat".
                val key = "search:${session.id}:${route.q}"
                // Rebuilt when the session or the decoded route changes. Because the query is also
                // in key, a new query creates a new model, while a model already stored under a
                // key keeps whatever state it holds.
                val initializer: CreationExtras.() -> SearchViewModel = remember(session, route) {
                    { SearchViewModel(session, route.q) }
                }
                val owner = LocalViewModelStoreOwner.current
                if (owner != null) {
                    val viewModelClass = SearchViewModel::class
                    val factoryBuilder = InitializerViewModelFactoryBuilder()
                    factoryBuilder.addInitializer(SearchViewModel::class, initializer)
                    val model = viewModel(viewModelClass, owner, key, factoryBuilder.build())
                    // Query, result, error and busy are read from the model on each composition.
                    // The query is written back through queryChange.
                    val query = model.query
                    // The query callback and the run callback each take their own remembered slot,
                    // and both are rebuilt only when the model instance changes.
                    val queryChange = remember(model) { { q: String -> model.query = q } }
                    val result: SearchResponse? = model.result
                    val error = model.error
                    val busy = model.busy
                    val run = remember(model) {
                        // A bound reference to this model's run, so a remembered value never
                        // points at a previous model.
                        model::run
                    }
                    val onNavigate = remember(navController) { MainShellOpenChatLambda(navController) }
                    // SearchScreen gets plain values and callbacks, never the model itself.
                    SearchScreen(query, queryChange, result, error, busy, run,
                        onNavigate)
                } else {
                    // Fails the same way as the deleted branch when there is no store owner.
                    error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                }
            }
        }
    }
}
