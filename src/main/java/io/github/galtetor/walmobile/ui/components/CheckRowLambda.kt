package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

/**
 * Rebuilds the CheckRow call from captured values; the incoming flags are not consulted.
 */
internal class CheckRowLambda(
    changed: Int,
    defaults: Int,
    private val modifier: Modifier,
    private val label: String,
    private val onCheckedChange: Function1<Any?, Unit>,
    private val checked: Boolean,
    private val enabled: Boolean,
) : Function2<GapComposer, Int, Unit>
{
    // Stored narrowed, as the generated restart lambda keeps them
    private val changed: Short = changed.toShort()
    /**
     * Only the low eight bits survive, sign-extended on toInt: 0x180 comes back as -128.
     */
    private val defaults: Byte = defaults.toByte()

    override operator fun invoke(
        composer: GapComposer,
        flags: Int
    ) {
        CheckRow(
            Updater.updateChangedFlags(changed.toInt() or 1),
            defaults.toInt(),
            composer,
            modifier,
            label,
            onCheckedChange,
            checked,
            enabled
        )
    }
}
