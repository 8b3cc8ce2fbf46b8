/*
 * Builds the message action menu from values fixed at construction. Which items appear depends on
 * actionsEnabled, whether the message has text, whether it is from me, its type and ageMillis.
 * Every item except the first delete tap calls onDismiss before its own callback, so the menu
 * closes first. confirmDelete is state shared with the caller: the first delete tap only sets it
 * to true, which recomposes this menu with the confirming item in place.
 */
package io.github.galtetor.walmobile.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.MessageType
import io.github.galtetor.walmobile.ui.theme.WaColors
import io.github.galtetor.walmobile.ui.theme.WaIcons

/** Content of the message action menu: a quick reaction row, Reply, Copy text, Edit and a
 *  two-step "delete for everyone". */
class MessageMenuContent(
    private val actionsEnabled: Boolean,
    private val onDismiss: () -> Unit,
    private val onReply: () -> Unit,
    private val message: Message,
    private val ageMillis: Long,
    private val onEdit: () -> Unit,
    private val onDeleteForEveryone: () -> Unit,
    private val currentReaction: String?,
    private val colors: WaColors,
    private val onReact: (String) -> Unit,
    private val context: Context,
    private val confirmDelete: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        val onDismiss: () -> Unit = this.onDismiss
        val message: Message = this.message
        val confirmDelete: MutableState<Boolean> = this.confirmDelete

        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            // The reaction row and Reply appear only when actions are enabled.
            if (actionsEnabled) {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    ReactionButtons(onDismiss)
                }

                val enterIcon: ImageVector = WaIcons.enter
                // Keyed on both lambdas, so the same MenuItemAction is reused across
                // recompositions until the caller passes a new onDismiss or onReply.
                val replyAction = remember(onDismiss, onReply) { MenuItemAction(onDismiss, onReply, 0) }
                MenuItem(enterIcon, "Reply", onClick = replyAction)
            }

            val text: String? = message.text
            val fromMe: Boolean = message.fromMe
            // Copy is offered whenever the message has text, even when actionsEnabled is false.
            if (text != null) {
                val copyIcon: ImageVector = WaIcons.copy
                // text is a key, so a changed message text yields a fresh lambda that copies the
                // new value.
                val copyAction = remember(onDismiss, context, text) {
                    {
                        onDismiss()
                        // If getSystemService returns null, the copy is skipped after the menu has
                        // already closed.
                        context.getSystemService(ClipboardManager::class.java)
                            ?.setPrimaryClip(ClipData.newPlainText("message", text))
                        // The safe call types the expression as Unit?, so the trailing Unit gives
                        // the lambda the () -> Unit type that onClick expects.
                        Unit
                    }
                }
                MenuItem(copyIcon, "Copy text", onClick = copyAction)
            }

            // Editing is offered within 15 minutes, deleting for everyone within 48 hours.
            if (actionsEnabled && fromMe && message.type == MessageType.Chat && ageMillis < 900000L) {
                // ageMillis is compared strictly, so 899999 ms still offers Edit and 900000 ms
                // does not; messages of any type other than Chat never offer it.
                val editIcon: ImageVector = WaIcons.edit
                val editAction = remember(onDismiss, onEdit) { MenuItemAction(onDismiss, onEdit, 1) }
                MenuItem(editIcon, "Edit", onClick = editAction)
            }

            // This check is also strict: 172799999 ms shows the delete item and 172800000 ms hides
            // it. Unlike Edit, any message type qualifies.
            if (actionsEnabled && fromMe && ageMillis < 172800000L) {
                // This code never resets confirmDelete to false, so the confirming item stays for
                // as long as the caller keeps the state true.
                if (confirmDelete.value) {
                    val deleted: ImageVector = WaIcons.deleted

                    val deleteAction = remember(onDismiss, onDeleteForEveryone) {
                        MenuItemAction(onDismiss, onDeleteForEveryone, 2)
                    }

                    MenuItem(deleted, "Yes, delete for everyone", danger = true, onClick = deleteAction)
                } else {
                    val deleted: ImageVector = WaIcons.deleted

                    // This tap neither dismisses nor deletes; it only flips the shared state.
                    val askAction = remember(confirmDelete) { { confirmDelete.value = true } }

                    MenuItem(deleted, "Delete for everyone…", danger = true, onClick = askAction)
                }
            }
        }
    }

    /** The quick reactions; the one already chosen is highlighted, and tapping it takes it back. */
    @Composable
    private fun ReactionButtons(onDismiss: () -> Unit) {
        // Draws one 44 dp circular button per entry of QUICK_REACTIONS, in iteration order, spread
        // out by the caller's Row with SpaceBetween.
        val iterator: Iterator<String> = QUICK_REACTIONS.iterator()
        while (iterator.hasNext()) {
            val emoji: String = iterator.next()

            val currentReaction: String? = this.currentReaction
            val active: Color =
                if (currentReaction == emoji) this.colors.active else this.colors.panel

            // currentReaction is a key, so when the chosen reaction changes, each lambda is
            // rebuilt and the take-back test sees the new value.
            val reactAction = remember(onDismiss, onReact, currentReaction, emoji) {
                {
                    onDismiss()
                    // Tapping the already chosen emoji sends an empty string instead of the emoji;
                    // any other emoji is sent as is.
                    onReact(if (currentReaction == emoji) "" else emoji)
                }
            }
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(active)
                    .clickable(onClickLabel = "React $emoji", role = Role.Button, onClick = reactAction),
                contentAlignment = Alignment.Center,
            ) {
                Text(emoji, fontSize = 22.sp)
            }
        }
    }
}
