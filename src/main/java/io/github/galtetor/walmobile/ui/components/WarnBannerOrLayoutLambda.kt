package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.text.selection.SimpleLayout
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier

internal class WarnBannerOrLayoutLambda(
    private val modifier: Modifier,
    private val content: ComposableLambdaImpl,
    changed: Int,
    private val kind: Byte,
) : Function2<GapComposer, Int, Unit>
{
    /**
     * The changed argument is not stored; every restart passes the fixed 49 through
     * updateChangedFlags instead.
     */
    override operator fun invoke(
        composer: GapComposer,
        flags: Int
    ) {
        // kind 0 restarts WarnBanner, anything else SimpleLayout
        when (kind.toInt()) {
            // One captured modifier and content pair serves either callee.
            0 -> WarnBanner(
                modifier,
                content,
                composer,
                Updater.updateChangedFlags(49)
            )

            else -> SimpleLayout(
                modifier,
                content,
                composer,
                Updater.updateChangedFlags(49)
            )
        }
    }
}
