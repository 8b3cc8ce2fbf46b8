/*
 * Two settings sections written as callable classes. Each holds its AsyncOp, its state holders and
 * its dependencies, and emits Compose content when invoked. The wipe section passes every tap of
 * its button to wipeAllData together with the dialog holder, so that function sees whether the
 * button is already armed. The recovery-key section switches between a password form and a
 * one-time key display depending on whether recoveryKey holds a value. Both take busy and error
 * from AsyncOp and disable their action button while the password is empty.
 */
package io.github.galtetor.walmobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.galtetor.walmobile.ui.components.BtnStyle
import io.github.galtetor.walmobile.ui.components.ErrorNote
import io.github.galtetor.walmobile.ui.components.MutedText
import io.github.galtetor.walmobile.ui.components.OkNote
import io.github.galtetor.walmobile.ui.components.WaButton
import io.github.galtetor.walmobile.ui.components.WaTextField

/** Wipe-data section content: password field, result notes and a wipe button that has to be tapped twice. */
class WipeDataSectionContent(private val op: AsyncOp, private val dialog: MutableState<Boolean>, private val deps: SettingsDeps, private val confirm: MutableState<String>) {

    @Composable
    operator fun invoke() {
    MutedText("Permanently deletes every logged message, edit, reaction and media file. Your password and the WhatsApp link stay; logging continues for new messages.");
    Column(modifier = Modifier.widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
    // Remembered so the field gets the same setter on every recomposition.
    WaTextField(confirm.value, remember { { value: String -> confirm.value = value } }, "Password", isPassword = true);
    // Error and success messages both come from op, so they show whatever the last wipe left
    // there.
    ErrorNote(op.error);
    OkNote(op.ok);
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
    // dialog.value doubles as the armed flag; once it is true, the label warns that the next tap
    // wipes everything.
    val label = if (dialog.value) "Tap again to wipe everything" else "Wipe all logged data";
    val busy = op.busy;
    // The wipe button stays disabled while the password field is empty.
    val hasPassword = confirm.value.length > 0;
    // Keyed on op and deps so the handler is rebuilt when either changes; dialog and confirm are
    // read through their state holders.
    val onWipe = remember(op, deps) { { wipeAllData(op, dialog, confirm, deps) } };
    // Progress comes from op.busy. Enabling depends only on a non-empty password, whether the
    // button is armed or not.
    WaButton(label, onWipe, style = BtnStyle.Danger, enabled = hasPassword, busy = busy);
    // Cancel is offered only while the button is armed.
    if ((dialog.value)) {
    // Cancelling disarms the second tap
    val onCancel = remember { { dialog.value = false } };
    WaButton("Cancel", onCancel, style = BtnStyle.Ghost)
    }
    }
    }
    }
}

/** Recovery-key section content: shows a newly generated key once, otherwise asks for the password to generate one. */
class RecoveryKeySectionContent(private val op: AsyncOp, private val recoveryKey: MutableState<String?>, private val deps: SettingsDeps, private val password: MutableState<String>) {

    @Composable
    operator fun invoke() {
    MutedText("Creates a new recovery key and invalidates the old one. Store the new key safely \u2014 it is shown only once.");
    // recoveryKey decides which half of this section renders. A new value recomposes it into the
    // key display.
    val key = recoveryKey.value;
    // A non-null key hides the password form until the user confirms saving it.
    if (key != null) {
    RecoveryKeyBox(key);
    // Clearing the key removes it from the screen for good and brings the form back.
    val onSaved = remember { { recoveryKey.value = null } };
    WaButton("I have saved it", onSaved);
    } else {
    Column(modifier = Modifier.widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
    // The setter is remembered once without keys. It writes through the holder, so it never needs
    // rebuilding as the text changes.
    WaTextField(password.value, remember { { value: String -> password.value = value } }, "Password", isPassword = true);
    ErrorNote(op.error);
    val busy = op.busy;
    val hasPassword = password.value.length > 0;
    // The handler receives recoveryKey, the holder whose non-null value switches this section to
    // the key display.
    val onGenerate = remember(op, deps) { { regenerateRecoveryKey(op, password, deps, recoveryKey) } };
    WaButton("Generate new recovery key", onGenerate, enabled = hasPassword, busy = busy);
    }
    }
    }
}
