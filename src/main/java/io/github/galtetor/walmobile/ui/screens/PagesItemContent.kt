/*
 * Draws the deleted feed's error note or its load-more button as one lazy-list item, chosen by a
 * byte code in PagesItemContent. The item extension wraps an instance in a plain item lambda and
 * passes the item scope on. The model is read at composition time, and the button asks that same
 * model to append the next page.
 */
package io.github.galtetor.walmobile.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.components.BtnStyle
import io.github.galtetor.walmobile.ui.components.ErrorNote
import io.github.galtetor.walmobile.ui.components.WaButton

/** Adds [content] as one item (a class cannot stand as the item's composable lambda itself). */
fun LazyListScope.item(content: PagesItemContent) = item { content(this) }

/** The deleted feed's error note (0) and load-more row (1). */
class PagesItemContent(
    val model: DeletedViewModel,
    // Selects which of the merged lambda bodies runs.
    val classId: Byte,
) {
    /**
     * ClassId 0 shows the model's error note, and any other value shows the load-more button.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        when (classId.toInt()) {
            0 -> {
                ErrorNote(model.error as String?, Modifier.widthIn(max = 900.dp).fillMaxWidth())
            }
            else -> {
                // Read on each composition and handed to WaButton, so the button's busy flag
                // follows the model.
                val busy = model.busy
                // Mask 1 leaves the minimum width at its default and caps the maximum at 900.
                val modifier = Modifier.widthIn(max = 900.dp)
                // The callback is rebuilt only when the model instance changes or nothing is
                // remembered yet, so WaButton gets the same lambda across recompositions.
                val onLoadMore = remember(model) { { model.load(append = true) } }
                // Arguments are positional: label, click handler, modifier and style, then three
                // flags, busy and a trailing null, so their order must match WaButton's
                // parameters.
                WaButton(
                    "Load more",
                    onLoadMore,
                    modifier,
                    BtnStyle.Primary,
                    true,
                    false,
                    true,
                    busy,
                    null,
                )
            }
        }
    }
}
