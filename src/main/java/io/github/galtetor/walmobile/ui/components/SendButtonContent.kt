package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Restart lambda for SendButton that replays the call with the stored arguments. The or 1 sets the
 * force bit, so the call is not skipped.
 */
class SendButtonContent(
    changed: Int,
    defaults: Int,
    private val icon: ImageVector,
    private val description: String,
    private val onClick: () -> Unit,
    private val enabled: Boolean,
) : Function2<Any?, Any?, Unit> {
    /**
     * Only the low 8 bits are kept, and toInt sign-extends, so 200 comes back as -56.
     */
    private val changed: Byte = changed.toByte()
    private val defaults: Byte = defaults.toByte()

    override operator fun invoke(o: Any?, o1: Any?) {
        val gapComposer = o as GapComposer

        ComposerKt.SendButton(
            Updater.updateChangedFlags(this.changed.toInt() or 1), this.defaults.toInt(), gapComposer,
            this.icon,
            this.description,
            this.onClick,
            this.enabled,
        )
    }
}
