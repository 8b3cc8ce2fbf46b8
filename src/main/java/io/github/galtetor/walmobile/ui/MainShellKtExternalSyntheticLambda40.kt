package io.github.galtetor.walmobile.ui

import androidx.activity.result.contract.ActivityResultContracts
import androidx.collection.internal.LruHashMap
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.lifecycle.ViewModelKt
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.ViewModelKt__ViewModelKt
import androidx.navigation.NavBackStackEntry
import androidx.navigation.`NavController$$ExternalSyntheticLambda1`
import androidx.navigation.NavHostController
import androidx.navigation.`Navigator$$ExternalSyntheticLambda1`
import io.github.galtetor.walmobile.core.SearchResponse
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.ui.screens.DeletedViewModel
import io.github.galtetor.walmobile.ui.screens.PagesKt
import io.github.galtetor.walmobile.ui.screens.SearchViewModel
import okhttp3.internal.`_UtilJvmKt$$ExternalSyntheticLambda0`

/**
 * Destination content for the deleted-messages screen (variant 0) and the search screen (any other
 * variant).
 */
class MainShellKtExternalSyntheticLambda40(
    @JvmField val session: Session,
    @JvmField val navController: NavHostController,
    @JvmField val variant: Byte,
) : Function4<Any?, Any?, Any?, Any?, Any?> {

    override fun invoke(scope: Any?, backStackEntry: Any?, composerArg: Any?, changed: Any?): Any? {
        val empty = Composer.Companion.Empty
        when (variant.toInt()) {
            0 -> {
                // Deleted messages screen
                val composer = composerArg as GapComposer
                // One DeletedViewModel per session, e.g. session id s1 gives "deleted:s1".
                val key = "deleted:${session.id}"
                val sessionChanged = composer.changedInstance(session)
                var factoryLambda = composer.rememberedValue()
                // The initializer is rebuilt only when the session instance changes.
                if (sessionChanged || factoryLambda === empty) {
                    factoryLambda = MainShellKtExternalSyntheticLambda11(session, 0.toByte())
                    composer.updateRememberedValue(factoryLambda)
                }
                val initializer = factoryLambda as Function1<*, *>
                val owner = LocalViewModelStoreOwner.getCurrent(composer)
                if (owner != null) {
                    val viewModelClass = DeletedViewModel::class
                    // The factory holds only the DeletedViewModel initializer.
                    val factoryBuilder = LruHashMap(1.toByte())
                    factoryBuilder.addInitializer(DeletedViewModel::class, initializer)
                    val model = ViewModelKt__ViewModelKt.viewModel(viewModelClass, owner, key, factoryBuilder.build(),
                        ViewModelKt.getViewModelCreationExtras(owner), composer) as DeletedViewModel
                    val navChanged = composer.changedInstance(navController)
                    var onNavigate = composer.rememberedValue()
                    if (navChanged || onNavigate === empty) {
                        onNavigate = MainShellKtExternalSyntheticLambda6(navController, 1.toByte())
                        composer.updateRememberedValue(onNavigate)
                    }
                    PagesKt.DeletedScreen(model, onNavigate as Function2<*, *, *>, composer, 8)
                    return Unit
                }
                // With no store owner this returns null instead of Unit.
                `_UtilJvmKt$$ExternalSyntheticLambda0`.`m$3`("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                return null
            }
            else -> {
                // Search screen
                val entry = backStackEntry as NavBackStackEntry
                val composer = composerArg as GapComposer
                val route = ActivityResultContracts.GetContent.toRoute(entry, SearchRoute::class) as SearchRoute
                // The query is part of the key, so each search route gets its own model, e.g.
                // session id s1 and query "cat" give "search:s1:cat".
                val key = "search:${session.id}:${route.q}"
                // Uses a non-short-circuit or, so both changed() checks run every time and the
                // slot order stays fixed.
                val inputsChanged = composer.changedInstance(session) or composer.changed(route)
                var factoryLambda = composer.rememberedValue()
                if (inputsChanged || factoryLambda === empty) {
                    factoryLambda = `NavController$$ExternalSyntheticLambda1`(session, route, 18.toByte())
                    composer.updateRememberedValue(factoryLambda)
                }
                val initializer = factoryLambda as Function1<*, *>
                val owner = LocalViewModelStoreOwner.getCurrent(composer)
                if (owner != null) {
                    val viewModelClass = SearchViewModel::class
                    val factoryBuilder = LruHashMap(1.toByte())
                    factoryBuilder.addInitializer(SearchViewModel::class, initializer)
                    val model = ViewModelKt__ViewModelKt.viewModel(viewModelClass, owner, key, factoryBuilder.build(),
                        ViewModelKt.getViewModelCreationExtras(owner), composer) as SearchViewModel
                    val query = model.query
                    // The query callback and the run callback each take their own remembered slot,
                    // and both are rebuilt only when the model instance changes.
                    val modelChanged = composer.changedInstance(model)
                    var onQueryChange = composer.rememberedValue()
                    if (modelChanged || onQueryChange === empty) {
                        onQueryChange = `Navigator$$ExternalSyntheticLambda1`(model, 28.toByte())
                        composer.updateRememberedValue(onQueryChange)
                    }
                    val queryChange = onQueryChange as Function1<*, *>
                    val result: SearchResponse? = model.result
                    val error = model.error
                    val busy = model.busy
                    val modelChangedAgain = composer.changedInstance(model)
                    var onRun = composer.rememberedValue()
                    if (modelChangedAgain || onRun === empty) {
                        // A bound reference to this model's run, so a remembered value never
                        // points at a previous model.
                        onRun = model::run
                        composer.updateRememberedValue(onRun)
                    }
                    val run = onRun as Function0<*>
                    val navChanged = composer.changedInstance(navController)
                    var onNavigate = composer.rememberedValue()
                    if (navChanged || onNavigate === empty) {
                        onNavigate = MainShellKtExternalSyntheticLambda6(navController, 0.toByte())
                        composer.updateRememberedValue(onNavigate)
                    }
                    PagesKt.SearchScreen(query, queryChange, result, error, busy, run,
                        onNavigate as Function2<*, *, *>, composer, 0)
                    return Unit
                }
                // With no store owner this returns null instead of Unit.
                `_UtilJvmKt$$ExternalSyntheticLambda0`.`m$3`("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                return null
            }
        }
    }
}
