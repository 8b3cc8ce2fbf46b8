/*
 * Measures a message bubble in two subcompose passes: the meta row is composed and measured first,
 * and its width in dp is handed to the body, which is then composed and measured under the parent
 * constraints. measureBubble makes the bubble as wide as the wider of body and meta, and as tall
 * as the taller of the stacked body and the meta. MessageBubblePlacer stacks the body from the top
 * and pins the meta to the bottom-right corner. ContentSlot, kept across recompositions, reuses
 * the body lambda while the meta width and the content stay the same.
 */
package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.util.fastForEach

/**
 * Lays out a bubble's body and its [meta] (time, edited, ticks): the meta is drawn over the
 * bottom-right corner of the body, and the body learns the meta width so that its last text
 * line can leave room for it.
 */
@Composable
internal fun BubbleLayout(
    meta: @Composable () -> Unit,
    content: @Composable (metaWidth: Dp) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // remember keeps one slot per BubbleLayout, so the cached lambda survives recomposition and
    // repeated measure passes.
    val slot = remember { ContentSlot() }
    SubcomposeLayout(modifier) { constraints -> measureBubble(this, constraints, meta, content, density, slot) }
}

/**
 * The content lambda handed to subcompose for one meta width; a new one only when the width or the
 * content changes, so a measure pass does not recompose an unchanged body.
 */
private class ContentSlot {
    private var width: Dp = Dp.Unspecified
    /**
     * content starts as null, so the first call always builds a lambda.
     */
    private var content: (@Composable (metaWidth: Dp) -> Unit)? = null
    private var lambda: @Composable () -> Unit = {}

    fun forWidth(width: Dp, content: @Composable (metaWidth: Dp) -> Unit): @Composable () -> Unit {
        // content is compared by identity, so a new lambda instance from the caller also forces a
        // rebuild, even if it draws the same thing.
        if (width != this.width || content !== this.content) {
            this.width = width
            this.content = content
            // The lambda captures the width parameter, so it keeps the width it was built for.
            lambda = { content(width) }
        }
        return lambda
    }
}

private fun measureBubble(
    scope: SubcomposeMeasureScope,
    constraints: Constraints,
    meta: @Composable () -> Unit,
    content: @Composable (metaWidth: Dp) -> Unit,
    density: Density,
    slot: ContentSlot,
): MeasureResult {
    // "meta" is measured unconstrained; "content" gets the meta width and is stacked vertically
    // Subcompose keys its slots by these ids, so "meta" and "content" must stay
    // distinct and the same on every measure.
    val metaMeasurables = scope.subcompose("meta", meta)
    val metaPlaceables = ArrayList<Placeable>(metaMeasurables.size)
    for (measurable in metaMeasurables) {
        // Constraints() is unbounded, so the meta takes its natural size however narrow the bubble
        // is.
        metaPlaceables.add(measurable.measure(Constraints()))
    }
    val widthIterator = metaPlaceables.iterator()
    // The widest and the tallest meta placeables are found separately. With no meta placeables,
    // both fall back to 0.
    var widestMeta: Int?
    if (!widthIterator.hasNext()) {
        widestMeta = null
    } else {
        widestMeta = widthIterator.next().width
        while (widthIterator.hasNext()) {
            val width = widthIterator.next().width
            if (widestMeta!!.compareTo(width) < 0) {
                widestMeta = width
            }
        }
    }
    val metaWidth = if (widestMeta == null) 0 else widestMeta
    val heightIterator = metaPlaceables.iterator()
    var tallestMeta: Int?
    if (!heightIterator.hasNext()) {
        tallestMeta = null
    } else {
        tallestMeta = heightIterator.next().height
        while (heightIterator.hasNext()) {
            val height = heightIterator.next().height
            if (tallestMeta!!.compareTo(height) < 0) {
                tallestMeta = height
            }
        }
    }
    val metaHeight = if (tallestMeta == null) 0 else tallestMeta
    // The conversion uses the composition's density, so the body receives metaWidth in dp; for
    // example, 90 px at density 2.0 becomes 45.dp.
    val metaWidthDp = with(density) { metaWidth.toDp() }
    val contentMeasurables = scope.subcompose("content", slot.forWidth(metaWidthDp, content))
    val contentPlaceables = ArrayList<Placeable>(contentMeasurables.size)
    for (measurable in contentMeasurables) {
        // minWidth is dropped so a short body can be narrower than any minimum the parent imposes,
        // while maxWidth still caps it.
        contentPlaceables.add(measurable.measure(constraints.copy(minWidth = 0)))
    }
    val contentIterator = contentPlaceables.iterator()
    var widestContent: Int? = null
    if (contentIterator.hasNext()) {
        var candidate = contentIterator.next().width
        // Each time a wider candidate appears, the outer loop restarts with it as the new widest.
        // For example, widths 50, 90, 70 give 50, then 90, and 70 ends the scan at 90.
        outer@ while (true) {
            widestContent = candidate
            while (contentIterator.hasNext()) {
                candidate = contentIterator.next().width
                if (widestContent.compareTo(candidate) < 0) {
                    continue@outer
                }
            }
            break
        }
    } else {
        widestContent = null
    }
    // The width is the wider of body and meta, capped at maxWidth. For example, body 120, meta 60
    // and maxWidth 100 give 100.
    val max = Math.max(if (widestContent == null) 0 else widestContent, metaWidth)
    var layoutWidth = constraints.maxWidth
    if (max <= layoutWidth) {
        layoutWidth = max
    }
    val size = contentPlaceables.size
    var i = 0
    var totalHeight = 0
    while (i < size) {
        val placeable = contentPlaceables[i]
        i++
        totalHeight += placeable.height
    }
    // Body placeables stack vertically, so their heights add up, while the meta overlays them. For
    // example, body heights 40 + 20 and a meta height of 16 give 60.
    val layoutHeight = Math.max(totalHeight, metaHeight)
    // metaWidth and metaHeight become insets measured back from the layout's right and bottom
    // edges.
    val placement = MessageBubblePlacer(contentPlaceables, metaPlaceables, layoutWidth, metaWidth, layoutHeight, metaHeight)
    return scope.layout(layoutWidth, layoutHeight, emptyMap(), placement)
}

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
            var cursor = 0
            columnItems.fastForEach {
                it.place(x = 0, y = cursor)
                cursor += it.height
            }
            overlayItems.fastForEach {
                // The meta sits over the body at the bottom-right corner. For a 120 by 60 bubble
                // and a 60 by 16 meta, that is (120 - 60, 60 - 16) = (60, 44). Every meta
                // placeable gets the same spot.
                it.place(
                    x = outerWidth - insetX,
                    y = outerHeight - insetY
                )
            }
        }
    }
}
