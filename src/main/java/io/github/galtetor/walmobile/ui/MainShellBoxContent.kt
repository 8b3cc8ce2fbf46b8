/*
 * Lays out the main shell from the width a BoxWithConstraints offers. The shared MainShellBody is
 * built once as a lambda and placed beside a SideRail when the screen is wide, or above an
 * optional BottomRail when it is narrow. Every value except isWide comes from a constructor field
 * and is passed through unchanged. Both rails switch tabs through goTab on the same
 * NavHostController.
 */
package io.github.galtetor.walmobile.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.ui.screens.ChatListViewModel
import io.github.galtetor.walmobile.ui.theme.WaColors

class MainShellBoxContent(
    private val isExpanded: Boolean,
    private val colors: WaColors,
    private val controller: NavHostController,
    private val status: WaStatus,
    private val actions: MessageActions,
    private val graph: AppGraph,
    private val model: ChatListViewModel,
    private val listState: LazyListState,
    private val session: Session,
    private val selectedId: String,
    private val link: EngineLink,
    private val tab: Tab,
    private val onTabMenu: () -> Unit,
    private val bottomRailHidden: Boolean,
    private val onLock: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The threshold is inclusive, so exactly 900.dp gives the wide layout and 899.dp gives the
        // narrow one.
        val isWide = scope.maxWidth >= 900.dp
        // Wrapping the body in a lambda lets either branch emit the same content, and isWide tells
        // the body which layout surrounds it.
        val content: @Composable ColumnScope.() -> Unit = {
            MainShellBody(
                isExpanded = isExpanded,
                colors = colors,
                controller = controller,
                status = status,
                actions = actions,
                graph = graph,
                isWide = isWide,
                model = model,
                listState = listState,
                session = session,
                selectedId = selectedId,
                link = link,
            )
        }
        // Wide screens get a side rail next to the content, narrow ones a bottom rail below it.
        if (isWide) {
            // The padding covers only the part of the keyboard inset that extends past the
            // navigation bar, so the bar height is not counted twice while the keyboard is open.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.ime.exclude(WindowInsets.navigationBars)),
            ) {
                SideRail(tab, status, { selected: Tab -> goTab(controller, selected) }, onTabMenu, onLock)
                // weight(1f) gives this column all the width the side rail leaves free.
                Column(
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                ) {
                    content()
                }
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.ime.exclude(WindowInsets.navigationBars)),
            ) {
                content()
                // If bottomRailHidden is true, the narrow layout has no tab control at all.
                if (!bottomRailHidden) {
                    BottomRail(
                        tab,
                        { selected: Tab ->
                            onTabMenu.invoke()
                            // On the bottom rail, onTabMenu runs before navigation. The side rail
                            // gets onTabMenu as its own argument, and its selection callback only
                            // navigates.
                            goTab(controller, selected)
                        },
                        onLock,
                    )
                }
            }
        }
    }
}
