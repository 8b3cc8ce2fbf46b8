/*
 * Serves as a single navigation callback whose action depends on classId. Values 0, 5 and any
 * unlisted value open a chat, 1, 4 and 6 push a SearchRoute, and 2 switches tab. Each branch casts
 * args to the type it expects.
 */
package io.github.galtetor.walmobile.ui

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder

class MainShellNavActions(
    private val controller: NavHostController,
    private val classId: Byte,
) : (Any?) -> Any {
    override fun invoke(args: Any?) = when (classId.toInt()) {
        0 -> run { openChat(controller, (args as String)) }
        1 -> run { controller.navigate(SearchRoute((args as String))) }
        2 -> run { goTab(controller, (args as Tab)) }
        3 -> run { args as NavOptionsBuilder
            // Pops back to the start destination and saves its state, avoids stacking a duplicate
            // on top, and restores any saved state.
            args.popUpTo(controller.graph.findStartDestination().id) { saveState = true }; args.launchSingleTop = true; args.restoreState = true }
        4 -> run { controller.navigate(SearchRoute((args as String))) }
        5 -> run { openChat(controller, (args as String)) }
        6 -> run { controller.navigate(SearchRoute((args as String))) }
        else -> run { openChat(controller, (args as String)) }
    }
}
