package io.github.galtetor.walmobile.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import io.github.galtetor.walmobile.ui.screens.PagesKt

/**
 * One class serves three calls, chosen by classId: 0 is MenuItem, 1 is SectionCard and any other
 * value is AuthShell. payload and content must match that branch's casts, or invoke throws
 * ClassCastException.
 */
class ComposerDelegateContent private constructor(
    private val classId: Byte,
    private val payload: Any,
    private val title: String,
    private val flag: Boolean,
    private val content: Function<*>,
    private val changed: Short,
    private val defaults: Byte,
) : Function2<Any?, Any?, Unit> {

    /**
     * This form always uses classId 0, the MenuItem call.
     */
    constructor(changed: Int, defaults: Int, icon: ImageVector, title: String, onClick: () -> Unit, enabled: Boolean) :
        this(0, icon, title, enabled, onClick, changed.toShort(), defaults.toByte())

    constructor(
        title: String,
        payload: Any,
        flag: Boolean,
        content: ComposableLambdaImpl,
        changed: Int,
        defaults: Int,
        classId: Byte,
    ) : this(classId, payload, title, flag, content, changed.toShort(), defaults.toByte())

    override operator fun invoke(o: Any?, o1: Any?) {
        // changed keeps only its low 16 bits and defaults its low 8, both sign-extended when read
        // back.
        val changed = this.changed
        val content = this.content
        val payload = this.payload
        when (classId.toInt()) {
            0 -> {
                val icon = payload as ImageVector
                val onClick = content as () -> Unit
                val gapComposer = o as GapComposer

                ComposerKt.MenuItem(
                    Updater.updateChangedFlags(changed.toInt() or 1),
                    this.defaults.toInt(),
                    gapComposer,
                    icon,
                    this.title,
                    onClick,
                    this.flag,
                )
            }

            1 -> {
                val modifier = payload as Modifier
                val impl = content as ComposableLambdaImpl
                val gapComposer = o as GapComposer
                val updateChangedFlags = Updater.updateChangedFlags(changed.toInt() or 1)

                ComponentsKt.SectionCard(this.title, modifier, this.flag, impl, gapComposer, updateChangedFlags, this.defaults.toInt())
            }

            else -> {
                val subtitle = payload as String
                val impl = content as ComposableLambdaImpl
                val gapComposer = o as GapComposer
                val updateChangedFlags = Updater.updateChangedFlags(changed.toInt() or 1)

                PagesKt.AuthShell(this.title, subtitle, this.flag, impl, gapComposer, updateChangedFlags, this.defaults.toInt())
            }
        }
    }
}
