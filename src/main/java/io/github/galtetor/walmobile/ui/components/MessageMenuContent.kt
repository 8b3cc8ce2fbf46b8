package io.github.galtetor.walmobile.ui.components

import android.content.Context
import androidx.collection.`ObjectListKt$$ExternalSyntheticOutline0`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.`GapComposer$$ExternalSyntheticLambda0`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.PersistentCompositionLocalHashMap
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.window.`AndroidDialog_androidKt$$ExternalSyntheticLambda3`
import androidx.media3.common.`Format$$ExternalSyntheticLambda0`
import androidx.media3.ui.HtmlUtils
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.MessageType
import io.github.galtetor.walmobile.ui.`AppRootKt$$ExternalSyntheticLambda4`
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
) : Function2<Any?, Any?, Unit> {

    /**
     * Compose content lambda: o is the composer and o1 the changed-flags int. Every group or node
     * opened below is closed in the same branch, or the slot table falls out of step.
     */
    override operator fun invoke(o: Any?, o1: Any?) {
        val composer: GapComposer = o as GapComposer
        val changedFlags: Int = o1 as Int

        // The body runs when bit 0 forces it or the low two bits are not 2. Otherwise
        // skipToGroupEnd keeps the previous output.
        if (composer.shouldExecute(changedFlags and 1, (changedFlags and 3) != 2)) {
            // Column children are spaced 2dp apart and aligned to the start.
            val columnMeasurePolicy: ColumnMeasurePolicy = ColumnKt.columnMeasurePolicy(
                Arrangement.SpacedAligned(
                    2.0f,
                    true,
                    `Format$$ExternalSyntheticLambda0`(4.toByte())
                ),
                Alignment.Companion.Start,
                composer,
                6
            )

            // Read before startReusableNode, so it is the hash at the column's own position.
            val keyHash: Int = java.lang.Long.hashCode(composer.compositeKeyHashCode)

            val pool: PersistentCompositionLocalHashMap = composer.currentCompositionLocalScope()
            val maybeModifier: Modifier = AbsoluteAlignment.materializeModifier(composer, Modifier.Companion)

            // Node setup order: start the node, then create it on first composition or reuse it.
            // After that come the measure policy, composition locals, key hash and modifier. The
            // matching end(true) is the last call of this branch.
            composer.startReusableNode()
            val inserting: Boolean = composer.inserting
            val nodeFactory = LayoutNode.Constructor
            if (inserting) composer.createNode(nodeFactory)
            else composer.useNode()

            val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
            Updater.set_impl(composer, columnMeasurePolicy, setMeasurePolicy)

            val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
            Updater.set_impl(composer, pool, setLocals)

            val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            `ObjectListKt$$ExternalSyntheticOutline0`.m(keyHash, composer, setKeyHash, composer)

            val setModifier = ComposeUiNode.Companion.SetModifier
            Updater.set_impl(composer, maybeModifier, setModifier)

            // Copied to a local so that the remember checks below compare the same instance the
            // click lambdas capture.
            val onDismiss: () -> Unit = this.onDismiss

            // The reaction row and Reply appear only when actions are enabled. The else branch
            // opens an empty group under its own key, so each branch keeps a distinct group.
            if (actionsEnabled) {
                composer.startReplaceGroup(1741679761)

                // Full width with 6dp of bottom padding. The mask 7 leaves the other three sides
                // at their defaults.
                val rowModifier: Modifier = OffsetKt.`padding_qDBjuR0$default`(
                    SizeKt.fillMaxWidth(Modifier.Companion, 1.0f),
                    0.0f, 0.0f, 0.0f, 6.0f, 7
                )
                // SpaceBetween spreads the reactions across the full row width.
                val rowPolicy: RowMeasurePolicy =
                    RowKt.rowMeasurePolicy(OffsetKt.SpaceBetween, Alignment.Companion.Top, composer, 6)

                val keyHash2: Int = java.lang.Long.hashCode(composer.compositeKeyHashCode)

                val pool2: PersistentCompositionLocalHashMap = composer.currentCompositionLocalScope()
                val maybeModifier2: Modifier = AbsoluteAlignment.materializeModifier(composer, rowModifier)

                composer.startReusableNode()
                if (composer.inserting) composer.createNode(nodeFactory)
                else composer.useNode()

                Updater.set_impl(composer, rowPolicy, setMeasurePolicy)
                Updater.set_impl(composer, pool2, setLocals)
                `ObjectListKt$$ExternalSyntheticOutline0`.m(keyHash2, composer, setKeyHash, composer)
                Updater.set_impl(composer, maybeModifier2, setModifier)

                // Loop group. Each reaction box opened inside it is closed by end(true) before the
                // next emoji.
                composer.startReplaceGroup(104511651)
                val iterator: Iterator<String> = ComposerKt.QUICK_REACTIONS.iterator()
                while (iterator.hasNext()) {
                    val emoji: String = iterator.next()

                    // Each reaction is a 44dp circular target.
                    val clipped: Modifier = ClipKt.clip(
                        SizeKt.size_3ABfNKs(Modifier.Companion, 44.0f),
                        RoundedCornerShapeKt.CircleShape
                    )

                    val currentReaction: String? = this.currentReaction
                    // The reaction already chosen gets the active color and the others get the
                    // panel color.
                    val active: Long =
                        if (currentReaction == emoji) this.colors.active else this.colors.panel

                    val background: Modifier = ImageKt.background_bw27NRU(clipped, active, ColorKt.RectangleShape)

                    // Non-short-circuit or makes all four changed() calls run on every pass. Each
                    // call keeps its own slot, so skipping one would shift the slots after it.
                    val reactChanged: Boolean = composer.changed(onDismiss) or
                        composer.changed(onReact) or
                        composer.changed(currentReaction) or
                        composer.changed(emoji)
                    var reactAction: Any? = composer.rememberedValue()
                    // Empty means the slot holds nothing yet, which is the case on first
                    // composition. The click lambda is rebuilt only then or when one of its four
                    // inputs changed.
                    if (reactChanged || reactAction === Composer.Companion.Empty) {
                        reactAction = `AndroidDialog_androidKt$$ExternalSyntheticLambda3`(
                            onDismiss,
                            onReact,
                            currentReaction,
                            emoji
                        )
                        composer.updateRememberedValue(reactAction)
                    }

                    val clickable: Modifier = ImageKt.`clickable_oSLSa3U$default`(
                        background,
                        false,
                        "React $emoji",
                        Role(0),
                        reactAction as () -> Unit,
                        9
                    )

                    val maybeCachedBoxMeasurePolicy: MeasurePolicy =
                        BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.Center, false)

                    val keyHash3: Int = java.lang.Long.hashCode(composer.compositeKeyHashCode)

                    val pool3: PersistentCompositionLocalHashMap =
                        composer.currentCompositionLocalScope()
                    val maybeModifier3: Modifier = AbsoluteAlignment.materializeModifier(composer, clickable)

                    composer.startReusableNode()
                    if (composer.inserting) composer.createNode(nodeFactory)
                    else composer.useNode()

                    Updater.set_impl(composer, maybeCachedBoxMeasurePolicy, setMeasurePolicy)
                    Updater.set_impl(composer, pool3, setLocals)
                    `ObjectListKt$$ExternalSyntheticOutline0`.m(keyHash3, composer, setKeyHash, composer)
                    Updater.set_impl(composer, maybeModifier3, setModifier)

                    TextKt.Text_Nvy7gAk(
                        emoji, null, 0L, HtmlUtils.getSp(22),
                        null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 24576, 0, 262126
                    )

                    // Closes the reaction box node.
                    composer.end(true)
                }
                // Closes the loop group. The next end(true) closes the row node.
                composer.end(false)

                composer.end(true)

                val enterIcon: ImageVector = WaIcons.enter
                val replyChanged: Boolean = composer.changed(onDismiss) or composer.changed(onReply)
                var replyAction: Any? = composer.rememberedValue()
                if (replyChanged || replyAction === Composer.Companion.Empty) {
                    replyAction = MenuItemAction(onDismiss, onReply, 0)
                    composer.updateRememberedValue(replyAction)
                }
                // Reply dismisses the menu first and then calls onReply.
                ComposerKt.MenuItem(48, 4, composer, enterIcon, "Reply", replyAction as () -> Unit, false)

                composer.end(false)
            } else {
                composer.startReplaceGroup(1742464898)
                composer.end(false)
            }

            val message: Message = this.message
            val text: String? = message.text
            val fromMe: Boolean = message.fromMe
            // Copy is offered for any non-null text, even when actions are disabled or the message
            // is from someone else.
            if (text == null) {
                composer.startReplaceGroup(1742493107)
                composer.end(false)
            } else {
                composer.startReplaceGroup(1742493108)
                val copyIcon: ImageVector = WaIcons.copy
                // Context is compared by identity, text by value.
                val copyChanged: Boolean = composer.changed(onDismiss) or
                    composer.changedInstance(context) or
                    composer.changed(text)
                var copyAction: Any? = composer.rememberedValue()
                if (copyChanged || copyAction === Composer.Companion.Empty) {
                    copyAction = `GapComposer$$ExternalSyntheticLambda0`(onDismiss, context, text, 9.toByte())
                    composer.updateRememberedValue(copyAction)
                }
                ComposerKt.MenuItem(48, 4, composer, copyIcon, "Copy text", copyAction as () -> Unit, false)
                composer.end(false)
            }

            composer.startReplaceGroup(1742839874)
            composer.end(false)

            // Editing is offered within 15 minutes, deleting for everyone within 48 hours.
            if (actionsEnabled && fromMe && message.type == MessageType.Chat && ageMillis < 900000L) {
                // The comparison is strict: 15 × 60 × 1000 = 900000 ms, so a message exactly that
                // old no longer offers Edit. Only Chat messages qualify.
                composer.startReplaceGroup(1742939477)
                val editIcon: ImageVector = WaIcons.edit
                val editChanged: Boolean = composer.changed(onDismiss) or composer.changed(onEdit)
                var editAction: Any? = composer.rememberedValue()
                if (editChanged || editAction === Composer.Companion.Empty) {
                    editAction = MenuItemAction(onDismiss, onEdit, 1)
                    composer.updateRememberedValue(editAction)
                }
                ComposerKt.MenuItem(48, 4, composer, editIcon, "Edit", editAction as () -> Unit, false)
                composer.end(false)
            } else {
                composer.startReplaceGroup(1743074978)
                composer.end(false)
            }

            // 48 × 3600 × 1000 = 172800000 ms, again strict. Unlike Edit, any message type
            // qualifies here.
            if (actionsEnabled && fromMe && ageMillis < 172800000L) {
                composer.startReplaceGroup(1743152447)
                val confirmDelete: MutableState<Boolean> = this.confirmDelete
                // confirmDelete selects the step. When it is true, the confirming item runs the
                // delete. When it is false, the first item's action is built around confirmDelete.
                if (confirmDelete.value) {
                    composer.startReplaceGroup(1743183385)

                    val deleted: ImageVector = WaIcons.deleted

                    val deleteChanged: Boolean =
                        composer.changed(onDismiss) or composer.changed(onDeleteForEveryone)
                    var deleteAction: Any? = composer.rememberedValue()
                    if (deleteChanged || deleteAction === Composer.Companion.Empty) {
                        deleteAction = MenuItemAction(onDismiss, onDeleteForEveryone, 2)
                        composer.updateRememberedValue(deleteAction)
                    }

                    ComposerKt.MenuItem(432, 0, composer, deleted, "Yes, delete for everyone", deleteAction as () -> Unit, true)

                    composer.end(false)
                } else {
                    composer.startReplaceGroup(1743386497)

                    val deleted: ImageVector = WaIcons.deleted

                    // Built only on first composition, with confirmDelete as its only input.
                    var askAction: Any? = composer.rememberedValue()
                    if (askAction === Composer.Companion.Empty) {
                        askAction = `AppRootKt$$ExternalSyntheticLambda4`(confirmDelete, 13.toByte())
                        composer.updateRememberedValue(askAction)
                    }

                    ComposerKt.MenuItem(3504, 0, composer, deleted, "Delete for everyone…", askAction as () -> Unit, true)

                    composer.end(false)
                }
                composer.end(false)
            } else {
                composer.startReplaceGroup(1743524354)
                composer.end(false)
            }

            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
