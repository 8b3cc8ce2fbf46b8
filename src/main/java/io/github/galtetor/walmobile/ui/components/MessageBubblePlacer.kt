package io.github.galtetor.walmobile.ui.components

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.util.fastForEach

private class MessageBubblePlacer(
    private val columnItems: ArrayList<Placeable>,
    private val overlayItems: ArrayList<Placeable>,
    private val outerWidth: Int,
    private val insetX: Int,
    private val outerHeight: Int,
    private val insetY: Int,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(placementScope: Placeable.PlacementScope) {
        with(placementScope) {
            // Column items stack downward at x 0, each below the ones before it; heights 40 and 60
            // give y 0 and 40.
            var cursor = 0
            columnItems.fastForEach {
                it.place(x = 0, y = cursor)
                cursor += it.height
            }
            // All overlay items share one top-left point, inset from the outer size.
            overlayItems.fastForEach {
                it.place(
                    x = outerWidth - insetX,
                    y = outerHeight - insetY
                )
            }
        }
    }
}
