package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.galtetor.walmobile.ui.screens.AuthShell
import io.github.galtetor.walmobile.ui.theme.LocalWaColors
import io.github.galtetor.walmobile.ui.theme.WaType

/**
 * One class serves three bodies, chosen by classId: 0 is MenuItem, 1 is SectionCard and any other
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
) {

    /**
     * This form always uses classId 0, the MenuItem call; danger draws the item in the danger colour.
     */
    constructor(changed: Int, defaults: Int, icon: ImageVector, title: String, onClick: () -> Unit, danger: Boolean) :
        this(0, icon, title, danger, onClick, changed.toShort(), defaults.toByte())

    constructor(
        title: String,
        payload: Any,
        flag: Boolean,
        content: Function<*>,
        changed: Int,
        defaults: Int,
        classId: Byte,
    ) : this(classId, payload, title, flag, content, changed.toShort(), defaults.toByte())

    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        val content = this.content
        val payload = this.payload
        val colors = LocalWaColors.current
        when (classId.toInt()) {
            0 -> {
                val icon = payload as ImageVector
                val onClick = content as () -> Unit
                // One entry of the message menu; flag (danger) draws it in the danger colour.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(role = Role.Button, onClick = onClick)
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    WaIcon(icon, 20.dp, if (flag) colors.danger else colors.text2)
                    Text(this@ComposerDelegateContent.title, color = if (flag) colors.danger else colors.text, style = WaType.base)
                }
            }

            1 -> {
                val modifier = payload as Modifier
                // Unchecked: a composable lambda's runtime class carries the composer arguments, so a
                // checked cast to the scope's function type would fail.
                val impl: @Composable ColumnScope.() -> Unit = unchecked(content)
                // A titled panel grouping one section of a page; flag (danger) draws it in the
                // danger colour.
                val shape = RoundedCornerShape(10.dp)
                Column(
                    modifier
                        .fillMaxWidth()
                        .clip(shape)
                        .background(colors.panel)
                        .border(1.dp, if (flag) colors.danger.copy(alpha = 0.5f) else colors.border, shape)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        this@ComposerDelegateContent.title,
                        color = if (flag) colors.danger else colors.text,
                        style = WaType.base.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    )
                    impl()
                }
            }

            else -> {
                val subtitle = payload as String
                val impl = content as @Composable () -> Unit
                AuthShell(this.title, subtitle, this.flag, impl)
            }
        }
    }
}

@Suppress("UNCHECKED_CAST")
private fun <T> unchecked(value: Any?): T = value as T
