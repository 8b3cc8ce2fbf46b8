package io.github.galtetor.walmobile.ui

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableFloatState
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.text.TextStyle
import androidx.media3.ui.HtmlUtils
import coil3.util.UtilsKt
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.ui.screens.PagesKt
import io.github.galtetor.walmobile.ui.screens.Row_
import io.github.galtetor.walmobile.ui.theme.WaColors
import io.github.galtetor.walmobile.ui.theme.WaType

/**
 * The meaning of first and second depends on variant: link and status, zoom and offset state, or
 * day row and colors.
 */
class MainShellKtExternalSyntheticLambda42(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val variant: Byte,
) : Function4<Any?, Any?, Any?, Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        when (variant.toInt()) {
            0 -> {
                // WhatsApp Web screen
                val link = first as EngineLink
                val status = second as WaStatus
                val composer = p3 as GapComposer
                PagesKt.WaWebScreen(link, status, composer, 0)
                return Unit
            }
            1 -> {
                // Pinch-zoom and pan: zoom is kept within 1x..6x, pan resets at 1x
                val zoomState = first as ParcelableSnapshotMutableFloatState
                val offsetState = second as MutableState<Any?>
                val pan = p2 as Offset
                val zoom = p3 as Float
                // The gesture factor multiplies the current zoom, e.g. 4 × 2 = 8 is clamped to 6,
                // and 1 × 0.5 = 0.5 is raised to 1.
                zoomState.floatValue = UtilsKt.coerceIn(zoomState.floatValue * zoom, 1.0f, 6.0f)
                // At exactly 1x the offset becomes zero, so an unzoomed view never stays shifted;
                // otherwise the pan adds to the stored offset.
                val packed = if (zoomState.floatValue == 1.0f) 0L
                else Offset.plus_MK_Hz9U((offsetState.value as Offset).packedValue, pan.packedValue)
                offsetState.value = Offset(packed)
                return Unit
            }
            else -> {
                // Centered day separator in the message list
                val day = first as Row_.Day
                val colors = second as WaColors
                val composer = p3 as GapComposer
                val changed = p4 as Int
                // The body runs unless the changed bits report unchanged inputs that allow
                // skipping; in that case the whole group is skipped.
                if (composer.shouldExecute(changed and 1, (changed and 0x81) != 128)) {
                    val companion = Modifier.Companion.`$$INSTANCE`
                    // Only the vertical padding of 10 dp is given; the horizontal padding keeps
                    // its default.
                    val boxModifier = OffsetKt.`padding_VpY3zN4$default`(SizeKt.fillMaxWidth(companion, 1.0f), 0.0f,
                        10.0f, 1)
                    val boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.Center, false)
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, boxModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(LayoutNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, boxPolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                    Updater.set_impl(composer, locals, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, keyHash, ComposeUiNode.Companion.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
                    val label = day.label
                    // A copy of the small style with only the font size changed, to 12 sp.
                    val style = TextStyle.`copy_p1EtxEg$default`(WaType.small, 0L, HtmlUtils.getSp(12), null,
                        null, null, 0L, 0L, null, 16777213)
                    val textColor = colors.text2
                    // Pill label: a 1 dp shadow, a clip to 8 dp rounded corners, the system color
                    // background, then 12 by 5 dp inner padding.
                    TextKt.Text_Nvy7gAk(label,
                        OffsetKt.padding_VpY3zN4(ImageKt.background_bw27NRU(ClipKt.clip(ClipKt.`shadow_s4CzXII$default`(companion,
                            1.0f, RoundedCornerShapeKt.RoundedCornerShape_0680j_4(8.0f), 0L, 0L, 28),
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(8.0f)), colors.system,
                            ColorKt.RectangleShape), 12.0f, 5.0f), textColor, 0L, null, 0L, null, 0L, 0, false, 0, 0,
                        style, composer, 0, 0, 131064)
                    // Closes the centering box node started at 319.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
