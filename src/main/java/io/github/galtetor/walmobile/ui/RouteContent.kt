package io.github.galtetor.walmobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

/**
 * A destination's content held in a class (ChatsScreenContent, ChatScreenContent,
 * MainShellRouteContent, WaWebScreenContent). A class cannot stand as a composable function value
 * itself (its bridge method is missing at run time), so the graph hands NavHost a lambda that
 * calls it.
 */
interface RouteContent {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry)
}

/** Registers destination [T] with [content]. */
internal inline fun <reified T : Any> NavGraphBuilder.composable(content: RouteContent) =
    composable<T> { content(this, it) }
