package io.github.galtetor.walmobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import io.github.galtetor.walmobile.ui.screens.Row_
import io.github.galtetor.walmobile.ui.screens.WaWebScreen
import io.github.galtetor.walmobile.ui.theme.WaColors
import io.github.galtetor.walmobile.ui.theme.WaType

/** The WA Web route's content (variant 0) as the navigation graph names it. */
typealias WaWebScreenContent = MainShellKtExternalSyntheticLambda42

/**
 * The meaning of first and second depends on variant: link and status, zoom and offset state, or
 * day row and colors.
 */
class MainShellKtExternalSyntheticLambda42(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val variant: Byte,
) : RouteContent {

    /** As a destination's content: the WA Web screen of variant 0. */
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        invoke()
    }

    /** Variants 0 (the WA Web screen) and 2 (a day separator) as composables. */
    @Composable
    operator fun invoke() {
        when (variant.toInt()) {
            0 -> {
                // WhatsApp Web screen
                val link = first as EngineLink
                // The engine's state is read live; second holds it as of when the graph was built.
                WaWebScreen(link, link.status.collectAsState().value)
            }
            else -> {
                // Centered day separator in the message list
                val day = first as Row_.Day
                val colors = second as WaColors
                // Only the vertical padding of 10 dp is given; the horizontal padding keeps
                // its default.
                val boxModifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)
                Box(boxModifier, contentAlignment = Alignment.Center) {
                    val label = day.label
                    // A copy of the small style with only the font size changed, to 12 sp.
                    val style = WaType.small.copy(fontSize = 12.sp)
                    val textColor = colors.text2
                    // Pill label: a 1 dp shadow, a clip to 8 dp rounded corners, the system color
                    // background, then 12 by 5 dp inner padding.
                    Text(
                        label,
                        Modifier.shadow(1.dp, RoundedCornerShape(8.dp)).clip(RoundedCornerShape(8.dp))
                            .background(colors.system).padding(horizontal = 12.dp, vertical = 5.dp),
                        color = textColor,
                        style = style,
                    )
                }
            }
        }
    }

    /** Variant 1 as a transform gesture handler (centroid, pan, zoom, rotation) of one step. */
    @Suppress("UNCHECKED_CAST")
    operator fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?) {
        // Pinch-zoom and pan: zoom is kept within 1x..6x, pan resets at 1x
        val zoomState = first as MutableFloatState
        val offsetState = second as MutableState<Any?>
        val pan = p2 as Offset
        val zoom = p3 as Float
        // The gesture factor multiplies the current zoom, e.g. 4 × 2 = 8 is clamped to 6,
        // and 1 × 0.5 = 0.5 is raised to 1.
        zoomState.floatValue = (zoomState.floatValue * zoom).coerceIn(1.0f, 6.0f)
        // At exactly 1x the offset becomes zero, so an unzoomed view never stays shifted;
        // otherwise the pan adds to the stored offset.
        val packed = if (zoomState.floatValue == 1.0f) Offset.Zero
        else (offsetState.value as Offset) + pan
        offsetState.value = packed
    }
}
