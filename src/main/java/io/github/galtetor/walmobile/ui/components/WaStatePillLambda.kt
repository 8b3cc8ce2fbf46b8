package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import io.github.galtetor.walmobile.core.WaStatus

internal class WaStatePillLambda(
    private val status: WaStatus,
    private val compact: Boolean,
    private val modifier: Modifier,
    private val changed: Int,
    defaults: Int,
) : Function2<GapComposer, Int, Unit>
{
    /**
     * Narrowed to a byte, so 0xFF comes back from toInt as -1, not 255.
     */
    private val defaults: Byte = defaults.toByte()

    override operator fun invoke(
        composer: GapComposer,
        flags: Int
    ) {
        val changedFlags = Updater.updateChangedFlags(changed or 1)
        // Composer and flags follow the four captured values, matching WaStatePill's parameter
        // order.
        WaStatePill(
            status,
            compact,
            modifier,
            composer,
            changedFlags,
            defaults.toInt()
        )
    }
}
