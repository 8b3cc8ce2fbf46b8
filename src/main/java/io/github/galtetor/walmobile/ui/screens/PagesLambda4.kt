package io.github.galtetor.walmobile.ui.screens

import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.Modifier
import coil3.gif.`GifDecoder$$ExternalSyntheticLambda0`
import io.github.galtetor.walmobile.ui.components.ComponentsKt

class PagesLambda4(
    val model: DeletedViewModel,
    // Selects which of the merged lambda bodies runs.
    val classId: Byte,
) : Function3<LazyItemScopeImpl, GapComposer, Int, Unit> {
    /**
     * ClassId 0 shows the model's error note, and any other value shows the load-more button.
     */
    override fun invoke(scope: LazyItemScopeImpl, composer: GapComposer, changed: Int) {
        when (classId.toInt()) {
            0 -> {
                // The body runs unless changed masked with 0x11 equals 0x10; otherwise the group
                // is skipped.
                if (composer.shouldExecute(changed and 0x01, (changed and 0x11) != 0x10)) {
                    ComponentsKt.ErrorNote(model.`error$delegate`.value as String?, null, composer, 0, 2)
                }
                else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute(changed and 0x01, (changed and 0x11) != 0x10)) {
                    val busy = model.`busy$delegate`.value as Boolean
                    // Mask 1 leaves the minimum width at its default and caps the maximum at 900.
                    val modifier = SizeKt.`widthIn_VpY3zN4$default`(Modifier, 900.0f, 1)
                    val changedInstance = composer.changedInstance(model)
                    var onLoadMore = composer.rememberedValue()
                    // The callback is rebuilt only when the model instance changes or nothing is
                    // remembered yet, so WaButton gets the same lambda across recompositions.
                    if (changedInstance || onLoadMore == Composer.Empty) {
                        onLoadMore = `GifDecoder$$ExternalSyntheticLambda0`(model, 24.toByte())
                        composer.updateRememberedValue(onLoadMore)
                    }
                    ComponentsKt.WaButton(
                        "Load more",
                        onLoadMore as Function0<*>,
                        modifier,
                        null,
                        false,
                        false,
                        true,
                        busy,
                        null,
                        composer,
                        1573254,
                        312,
                    )
                }
                else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
