package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

internal class SearchBoxLambda(
    private val query: String,
    private val onQueryChange: Function1<String, Unit>,
    private val placeholder: String,
    private val modifier: Modifier,
    private val onSearch: Function0<Unit>,
    private val focusRequester: FocusRequester,
    private val trailingIcon: Function2<GapComposer, Int, Unit>,
    private val changed: Int,
    defaults: Int,
) : Function2<GapComposer, Int, Unit>
{
    /**
     * Only the low eight bits are kept, so 0x1FF comes back as -1.
     */
    private val defaults: Byte = defaults.toByte()

    override operator fun invoke(
        composer: GapComposer,
        flags: Int
    ) {
        // Bit 0 is set on every restart on top of the captured changed value, before
        // updateChangedFlags adjusts it.
        val changedFlags = Updater.updateChangedFlags(changed or 1)
        SearchBox(
            query,
            onQueryChange,
            placeholder,
            modifier,
            onSearch,
            focusRequester,
            trailingIcon,
            composer,
            changedFlags,
            defaults.toInt()
        )
    }
}
