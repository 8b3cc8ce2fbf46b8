/*
 * Lays out a main page column with an optional warning banner padded below the status bar, then a
 * box that fills the remaining height and hosts the navigation graph. The constructor carries
 * every value the graph needs. invoke must be called with a ColumnScope so the box can take a
 * weight. The banner and the box share inset handling through one modifier variable.
 */
package io.github.galtetor.walmobile.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.engine.LocalSender
import io.github.galtetor.walmobile.ui.components.WarnBanner
import io.github.galtetor.walmobile.ui.screens.ChatListViewModel
import io.github.galtetor.walmobile.ui.theme.WaColors

/** The page column: the unlinked banner when [showWarning], then the navigation graph below it. */
class MainShellColumnContent(val showWarning: Boolean, val colors: WaColors, val controller: NavHostController, val status: WaStatus, val actions: MessageActions, val graph: AppGraph, val isWide: Boolean, val model: ChatListViewModel, val state: LazyListState, val session: Session, val label: String, val link: EngineLink) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
      // Stays empty when no banner is shown, so the box consumes no insets and the navigation
      // content still sees the status bar insets.
      var modifier: Modifier = Modifier
      if (this.showWarning) {
        WarnBanner(modifier.windowInsetsPadding(WindowInsets.statusBars), { MainShellSlotContent(colors, controller, status)(this) })
      } else {
      }
      // Weight 1 with fill true makes the box take all the height left after the banner, and
      // weight is only reachable through the ColumnScope receiver.
      val weightModifier: Modifier = with(scope) { Modifier.weight(1.0f, true) }.fillMaxWidth(1.0f)
      if (this.showWarning) {
        // The banner already applied the status bar insets
        modifier = Modifier.consumeWindowInsets(WindowInsets.statusBars)
      }
      // Sizing comes first, then the optional inset consumption.
      val boxModifier: Modifier = weightModifier.then(modifier)
      // Emit the Box layout node directly
      // On first composition a new LayoutNode is created. Later passes reuse the existing one and
      // only update its properties.
      Box(boxModifier) {
        val sender: LocalSender = graph.sender
        // Wraps the graph so that the actions and the graph's sender are provided to everything
        // composed inside it.
        CompositionLocalProviderActions(actions, sender) {
          // The label is passed as the query and isWide as showAll, and the trailing call composes
          // the content.
          MainShellNavHostContent(
            actions = actions,
            controller = controller,
            graph = graph,
            link = link,
            model = model,
            query = label,
            session = session,
            showAll = isWide,
            state = state,
            status = status,
            colors = colors,
          )()
        }
      }
  }
}
