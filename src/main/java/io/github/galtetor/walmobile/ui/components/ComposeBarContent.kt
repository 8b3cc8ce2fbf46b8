package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Replays ComposeBar with the stored arguments, and or 1 forces it to run. changed keeps its full
 * Int, but defaults keeps only its low 8 bits.
 */
class ComposeBarContent(
    private val icon: ImageVector,
    private val title: String,
    private val subtitle: String,
    private val onClick: () -> Unit,
    private val content: (Composer, Int) -> Unit,
    private val changed: Int,
    defaults: Int,
) : Function2<Any?, Any?, Unit> {
    private val defaults: Byte = defaults.toByte()

    override operator fun invoke(o: Any?, o1: Any?) {
        val gapComposer = o as GapComposer

        ComposerKt.ComposeBar(
                this.icon,
                this.title,
                this.subtitle,
                this.onClick,
                this.content,
                gapComposer,
                Updater.updateChangedFlags(changed or 1),
                this.defaults.toInt(),
        )
    }
}
