package io.github.galtetor.walmobile.ui

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.current
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.internal.PersistentCompositionLocalHashMap
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.navigation.NavHostController

import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.engine.LocalSender
import io.github.galtetor.walmobile.ui.components.WarnBanner
import io.github.galtetor.walmobile.ui.screens.ChatListViewModel
import io.github.galtetor.walmobile.ui.theme.WaColors

class MainShellColumnContent(val showWarning: Boolean, val colors: WaColors, val controller: NavHostController, val status: WaStatus, val actions: MessageActions, val graph: AppGraph, val flag: Boolean, val model: ChatListViewModel, val state: LazyListState, val session: Session, val label: String, val link: EngineLink) : Function3<ColumnScopeInstance, GapComposer, Int, Unit> {
  override operator fun invoke(scope: ColumnScopeInstance, composer: GapComposer, changed: Int) {
    var flags: Int = changed
    // Mark whether the column scope changed since the last composition
    if ((flags and 6) == 0) {
      flags = flags or (if (composer.changed(scope)) 4 else 2)
    }
    // The body is skipped only when bit 1 is clear and the masked bits equal 18, meaning the scope
    // is unchanged. Otherwise it recomposes.
    if (composer.shouldExecute(flags and 1, (flags and 0x13) != 18)) {
      var modifier: Modifier = Modifier
      if (this.showWarning) {
        composer.startReplaceGroup(1314174678)
        WarnBanner(modifier.windowInsetsPadding(current(composer).statusBars), rememberComposableLambda(-1599443512, MainShellBannerContent(colors, controller, status), composer), composer, 48)
        composer.end(false)
      } else {
        // An empty group with its own key keeps the slot structure in step when showWarning flips,
        // so banner state is not matched against the wrong group.
        composer.startReplaceGroup(1314882935)
        composer.end(false)
      }
      // A weight of 1 with fill set makes the box take all height left after the banner.
      val weightModifier: Modifier = LayoutWeightElement(1.0f, true).fillMaxWidth(1.0f)
      if (this.showWarning) {
        composer.startReplaceGroup(596607703)
        // The banner already applied the status bar insets
        modifier = consumeWindowInsets(current(composer).statusBars)
      } else {
        composer.startReplaceGroup(596609267)
      }
      // This single end closes whichever of the two replace groups was opened above.
      composer.end(false)
      // When the banner is hidden, modifier is still the empty Modifier, so this adds nothing.
      val boxModifier: Modifier = weightModifier.then(modifier)
      // Emit the Box layout node directly
      val policy: MeasurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
      val hashCode: Int = composer.compositeKeyHashCode.hashCode()
      val map: PersistentCompositionLocalHashMap = composer.currentCompositionLocalScope()
      val materialized: Modifier = AbsoluteAlignment.materializeModifier(composer, boxModifier)
      composer.startReusableNode()
      // On first composition a new LayoutNode is created. Later passes reuse the existing one and
      // only update its properties.
      if (composer.inserting) {
        composer.createNode(LayoutNode.Constructor)
      } else {
        composer.useNode()
      }
      Updater.set_impl(composer, policy, ComposeUiNode.SetMeasurePolicy)
      Updater.set_impl(composer, map, ComposeUiNode.SetResolvedCompositionLocals)
      Updater.set_impl(composer, hashCode, ComposeUiNode.SetCompositeKeyHash)
      Updater.reconcile_impl(composer)
      Updater.set_impl(composer, materialized, ComposeUiNode.SetModifier)
      val sender: LocalSender = graph.sender
      CompositionLocalProviderActions(actions, sender, rememberComposableLambda(-1445458937, MainShellBoxContent(state, controller, status, graph, session, link, actions, model, colors, label, flag), composer), composer, 448)
      // Passing true closes the node group opened by startReusableNode.
      composer.end(true)
    } else {
      composer.skipToGroupEnd()
    }
  }
}
