package io.github.galtetor.walmobile.ui.screens

import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.text.selection.SimpleLayoutKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import io.github.galtetor.walmobile.ui.components.BtnStyle
import io.github.galtetor.walmobile.ui.components.ComponentsKt

/**
 * The defaults mask is kept only as zero or nonzero, so a mask of 3 is later forwarded as 1.
 */
class PagesLambda13 : Function2<GapComposer, Int, Unit> {
    // Selects which of the merged lambda bodies runs.
    val classId: Byte
    val captured: Any
    val action: Function<*>
    val flag: Boolean

    constructor(modifier: Modifier, content: ComposableLambdaImpl, changed: Int, defaults: Int) {
        classId = 1
        captured = modifier
        action = content
        flag = defaults != 0
    }

    override fun invoke(composer: GapComposer, changed: Int) {
        when (classId.toInt()) {
            0 -> {
                val query = captured as String
                val onSearch = action as Function0<*>
                // The body runs unless the low two bits of changed equal 2; otherwise the group is
                // skipped.
                if (composer.shouldExecute(changed and 0x01, (changed and 0x03) != 0x02)) {
                    // The query needs at least two characters after trimming: " a " leaves one and
                    // disables the button, while "ab" enables it.
                    val enabled = query.trim().length >= 2
                    ComponentsKt.WaButton(
                        "Search",
                        onSearch,
                        OffsetKt.`padding_qDBjuR0$default`(Modifier, 0.0f, 0.0f, 4.0f, 0.0f, 11),
                        BtnStyle.Primary,
                        enabled,
                        true,
                        false,
                        flag,
                        null,
                        composer,
                        200070,
                        320,
                    )
                }
                else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                // These casts hold only for instances from the first constructor, which sets
                // classId to 1.
                val modifier = captured as Modifier
                val content = action as ComposableLambdaImpl
                SimpleLayoutKt.SelectionContainer(
                    modifier,
                    content,
                    composer,
                    Updater.updateChangedFlags(49),
                    if (flag) 1 else 0,
                )
            }
        }
    }

    constructor(query: String, onSearch: Function0<*>, loading: Boolean) {
        classId = 0
        captured = query
        action = onSearch
        flag = loading
    }
}
