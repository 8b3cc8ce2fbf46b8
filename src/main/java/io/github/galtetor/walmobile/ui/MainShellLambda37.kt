/*
 * Renders one of five composable bodies, chosen by an id byte and built from the three captured
 * values held in first, second and third. Id 0 provides message actions and a sender to content
 * through composition locals. Id 3 wraps content in a Box that records its layout coordinates into
 * a state. Id 11 shows a recovery key whose checkbox gates a Continue button, and id 12 shows the
 * WhatsApp status pill with Start and Log out buttons driven by an AsyncOp. Every other id renders
 * the audit log, and since the constructors only store values, each caller must pass the types its
 * branch casts to.
 */
package io.github.galtetor.walmobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

import io.github.galtetor.walmobile.core.AuditEntry
import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.engine.LocalSender
import io.github.galtetor.walmobile.ui.components.BtnStyle
import io.github.galtetor.walmobile.ui.components.CheckRow
import io.github.galtetor.walmobile.ui.components.ConfirmButton
import io.github.galtetor.walmobile.ui.components.DataUrlImage
import io.github.galtetor.walmobile.ui.components.DialogCard
import io.github.galtetor.walmobile.ui.components.Divider
import io.github.galtetor.walmobile.ui.components.ErrorNote
import io.github.galtetor.walmobile.ui.components.LocalMessageActions
import io.github.galtetor.walmobile.ui.components.MutedText
import io.github.galtetor.walmobile.ui.components.OkNote
import io.github.galtetor.walmobile.ui.components.Spinner
import io.github.galtetor.walmobile.ui.components.WaButton
import io.github.galtetor.walmobile.ui.components.WaStatePill
import io.github.galtetor.walmobile.ui.screens.AsyncOp
import io.github.galtetor.walmobile.ui.screens.RecoveryKeyBox
import io.github.galtetor.walmobile.ui.screens.SettingsDeps
import io.github.galtetor.walmobile.ui.screens.WhatsAppSectionAction
import io.github.galtetor.walmobile.ui.theme.WaColors
import io.github.galtetor.walmobile.ui.theme.WaType

import java.util.regex.Pattern

/**
 * Shared composable body; [classId] selects which body runs and the
 * meaning of the three captured values depends on it.
 */
class MainShellLambda37 {
    /**
     * Ids 0, 3, 11 and 12 have their own bodies in invoke, and any other value falls through to
     * the audit log branch.
     */
    val classId: Byte
    val first: Any?
    val second: Any?
    val third: Any?

    @OptIn(ExperimentalLayoutApi::class)
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke() {
        val id = classId
        val secondCapture = second
        val thirdCapture = third
        val firstCapture = first
        // Each branch casts the captured values to the types it expects, so an id paired with the
        // wrong values fails with ClassCastException when composed.
        when (id.toInt()) {
            0 -> {
                val actions = firstCapture as MessageActions
                val sender = thirdCapture as LocalSender
                val content = secondCapture as @Composable () -> Unit
                // Only composables inside content see actions through LocalMessageActions and
                // sender through LocalMessageSender.
                CompositionLocalProvider(
                    LocalMessageActions provides actions,
                    LocalMessageSender provides sender,
                    content = content,
                )
            }
            3 -> {
                val modifier = firstCapture as Modifier
                val state = thirdCapture as MutableState<*>
                val content = secondCapture as @Composable () -> Unit
                // remember has no key, so the callback made on first composition keeps writing
                // into the state captured then, and each global positioning of the Box replaces
                // the stored coordinates.
                val onPositioned = remember {
                    { coordinates: LayoutCoordinates -> (state as MutableState<LayoutCoordinates?>).value = coordinates }
                }
                val positionedModifier = modifier.onGloballyPositioned(onPositioned)
                // propagateMinConstraints passes the Box's minimum size on to content, and
                // TopStart anchors a smaller child at the top left.
                Box(positionedModifier, contentAlignment = Alignment.TopStart, propagateMinConstraints = true) {
                    content()
                }
            }
            11 -> {
                val recoveryKey = firstCapture as String
                val onContinue = thirdCapture as Function0<Unit>
                val stored = secondCapture as MutableState<*>
                RecoveryKeyBox(recoveryKey)
                // The flag must be a Boolean in the state; any other value there throws on this
                // cast.
                val checked = stored.value as Boolean
                // With no remember key, this setter keeps writing to the state object seen on
                // first composition.
                val onCheckedChange = remember { { value: Boolean -> (stored as MutableState<Boolean>).value = value } }
                CheckRow("I have stored my recovery key somewhere safe", checked, onCheckedChange)
                // Continue reads the same state the checkbox writes, so it stays disabled until
                // the box is ticked.
                val continueEnabled = stored.value as Boolean
                WaButton("Continue", onContinue, style = BtnStyle.Primary, enabled = continueEnabled, fullWidth = true)
            }
            12 -> {
                val op = firstCapture as AsyncOp
                val status = thirdCapture as WaStatus
                val deps = secondCapture as SettingsDeps
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    WaStatePill(status)
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The action object is rebuilt only when deps changes, so both buttons share
                    // one instance across recompositions.
                    val action = remember(deps) { WhatsAppSectionAction(deps) }
                    // Start shows its busy look while op.busy is true, whereas Log out is disabled
                    // then and asks for confirmation with the given text first.
                    WaButton("Start", { op.run("WhatsApp Web is starting.") { action.startEngine() } }, style = BtnStyle.Ghost, busy = op.busy)
                    ConfirmButton(
                        "Log out",
                        "Unlinks this phone from your WhatsApp account. Link it again to go on logging.",
                        { op.run("Logged out of WhatsApp.") { action.logout() } },
                        enabled = !op.busy,
                    )
                }
                // These notes show the error and ok values op holds, placed below both button
                // rows.
                ErrorNote(op.error)
                OkNote(op.ok)
            }
            else -> {
                // audit log: spinner while loading, then one row per entry
                val state = firstCapture as MutableState<*>
                val colors = thirdCapture as WaColors
                val formatter = secondCapture as Formatter
                // A null list means entries are still loading, while an empty list gives an empty
                // column with no spinner.
                val entries = state.value as List<*>?
                if (entries == null) {
                    Spinner()
                } else {
                    // The list is capped at 420 dp high and scrolls when its entries need more
                    // room.
                    val listModifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())
                    Column(listModifier, horizontalAlignment = Alignment.Start) {
                        // i counts rows only to put a Divider before every entry after the first,
                        // and the guard throws if the Int count ever wraps negative.
                        var i = 0
                        for (item in entries) {
                            val nextIndex = i + 1
                            if (i < 0) {
                                throw ArithmeticException("Index overflow.")
                            }
                            val entry = item as AuditEntry
                            if (i > 0) {
                                Divider()
                            }
                            // events matching this pattern are shown in the danger colour
                            val pattern = Pattern.compile("fail|wipe|disconnected|logout|lost")
                            val event = entry.event
                            val find = pattern.matcher(event).find()
                            val rowModifier = Modifier.padding(vertical = 6.dp)
                            Column(rowModifier, horizontalAlignment = Alignment.Start) {
                                val eventLabel = entry.event
                                // Event names use the small size merged with the monospaced style.
                                val style = WaType.small.merge(WaType.mono)
                                Text(eventLabel, color = if (find) colors.danger else colors.text, style = style)
                                val time = formatter.dateTime(entry.ts)
                                val detail = entry.detail
                                // With detail "timeout" the line reads the formatted time, then "
                                // · ", then "timeout", and a null detail leaves just the time.
                                MutedText(time + (if (detail == null) "" else " · " + detail), style = WaType.tiny)
                            }
                            i = nextIndex
                        }
                    }
                }
            }
        }
    }

    /**
     * Arguments come in the order first, third, second, unlike the field order, so callers must
     * match this order.
     */
    constructor(firstValue: Any?, thirdValue: Any?, secondValue: Any?, id: Byte) {
        classId = id
        first = firstValue
        third = thirdValue
        second = secondValue
    }

    constructor(firstValue: Any?, thirdValue: Any?, secondValue: Any?, i: Int, id: Byte) {
        classId = id
        first = firstValue
        third = thirdValue
        second = secondValue
    }
}
