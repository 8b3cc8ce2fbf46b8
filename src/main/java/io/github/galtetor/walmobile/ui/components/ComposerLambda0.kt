package io.github.galtetor.walmobile.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.text.`BasicTextKt$$ExternalSyntheticLambda2`
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.PersistentCompositionLocalHashMap
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.media3.common.`Format$$ExternalSyntheticLambda0`
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.engine.LocalSender
import io.github.galtetor.walmobile.ui.screens.`AuthScreensKt$$ExternalSyntheticLambda7`
import io.github.galtetor.walmobile.ui.screens.PasswordHints
import io.github.galtetor.walmobile.ui.theme.WaIcons
import io.github.galtetor.walmobile.ui.theme.WaType
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * Compose content lambdas sharing one class; [classId] selects the body [invoke] runs:
 * 0 phone-number entry, 1 restarts [Composer], 2 password unlock, 3 password reset.
 */
class ComposerLambda0 private constructor(
    val classId: Byte,
    val firstCapture: Any?,
    val secondCapture: Any?,
    val action: Function0<*>,
    val fourthCapture: Any?,
    val fifthCapture: Any?,
    val sixthCapture: Any?,
    val seventhCapture: Any?,
) : Function2<Any?, Any?, Any?> {

    /**
     * Slots are filled by role, not by parameter order: scope goes to firstCapture, sender to
     * secondCapture, callback to fourthCapture, and the three states to fifth through seventh.
     * Branch 0 of invoke reads them back from exactly these slots.
     */
    constructor(
        phoneState: MutableState<*>,
        busyState: MutableState<*>,
        errorState: MutableState<*>,
        sender: LocalSender,
        action: Function0<*>,
        callback: Function1<*, *>,
        scope: CoroutineScope,
    ) : this(0.toByte(), scope, sender, action, callback, phoneState, busyState, errorState)

    /**
     * Restart variant (classId 1). flags is not stored; branch 1 passes a fresh changed value
     * instead.
     */
    constructor(
        text: String,
        sender: LocalSender,
        firstMessage: Message?,
        secondMessage: Message?,
        secondText: String,
        action: Function0<*>,
        modifier: Modifier,
        flags: Int,
    ) : this(1.toByte(), text, sender, action, firstMessage, secondMessage, secondText, modifier)

    /**
     * Reset variant stored as classId 3. invoke reaches it through the else branch, so any classId
     * other than 0, 1 or 2 also runs the reset body.
     */
    constructor(
        action: Function0<*>,
        recoveryKeyState: MutableState<*>,
        newPasswordState: MutableState<*>,
        confirmState: MutableState<*>,
        errorState: MutableState<*>,
        busyState: MutableState<*>,
        onBack: Function0<*>,
    ) : this(3.toByte(), errorState, busyState, action, onBack, recoveryKeyState, newPasswordState, confirmState)

    /**
     * Unlock variant (classId 2). fingerprintHandler may be null; branch 2 then leaves out the
     * fingerprint button.
     */
    constructor(
        action: Function0<*>,
        fingerprintHandler: Function1<*, *>?,
        onFingerprint: Function0<*>,
        passwordState: MutableState<*>,
        errorState: MutableState<*>,
        busyState: MutableState<*>,
        onForgotPassword: Function0<*>,
    ) : this(2.toByte(), onFingerprint, onForgotPassword, action, fingerprintHandler, passwordState, errorState, busyState)

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val setModifier = ComposeUiNode.SetModifier
        val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
        val setResolvedCompositionLocals = ComposeUiNode.SetResolvedCompositionLocals
        val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
        val nodeConstructor = LayoutNode.Constructor
        val emptyModifier = Modifier
        val empty = androidx.compose.runtime.Composer.Empty
        val unit = Unit
        return when (classId.toInt()) {
            0 -> {
                val scope = firstCapture as CoroutineScope
                val sender = secondCapture as LocalSender
                val callback = fourthCapture as Function1<*, *>
                val phoneState = fifthCapture as MutableState<*>
                val busyState = sixthCapture as MutableState<*>
                val errorState = seventhCapture as MutableState<*>
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                // The body is skipped only when bits 0–1 of changed equal 2, meaning no input
                // changed and skipping is allowed. Otherwise the whole column is emitted again.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val columnPolicy: ColumnMeasurePolicy = columnMeasurePolicy(
                        Arrangement.SpacedAligned(12.0f, true, `Format$$ExternalSyntheticLambda0`(4.toByte())),
                        Alignment.Start, composer, 6,
                    )
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val localMap: PersistentCompositionLocalHashMap = composer.currentCompositionLocalScope()
                    val modifier = AbsoluteAlignment.materializeModifier(composer, emptyModifier)
                    // These node steps must stay in this order: start the reusable node, create it
                    // or reuse it, set the measure policy, the locals, the key hash and the
                    // modifier. Then composer.end(true) closes the node, so the children emitted
                    // in between become its content.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, columnPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, localMap, setResolvedCompositionLocals)
                    Updater.set_impl(composer, hashCode, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, modifier, setModifier)
                    val phone = phoneState.value as String
                    // Composer.Empty means this slot has never been filled. The phone-change
                    // handler depends only on phoneState, so it is built once and reused on every
                    // recomposition.
                    var onPhoneChange = composer.rememberedValue()
                    if (onPhoneChange === empty) {
                        onPhoneChange = `BasicTextKt$$ExternalSyntheticLambda2`(phoneState, 10.toByte())
                        composer.updateRememberedValue(onPhoneChange)
                    }
                    // Non-short-circuit or makes every changed call run each time. Each call reads
                    // and writes its own slot, and skipping one would shift the slots read after
                    // it.
                    val inputsChanged = composer.changedInstance(scope) or composer.changedInstance(sender) or
                        composer.changed(action) or composer.changed(callback)
                    var onSubmit = composer.rememberedValue()
                    // Submit is rebuilt whenever scope, sender, action or callback differs from
                    // the last composition, so it never keeps calling stale captures.
                    if (inputsChanged || onSubmit === empty) {
                        onSubmit = `AuthScreensKt$$ExternalSyntheticLambda7`(
                            scope, phoneState, busyState, errorState, sender, action, callback, 1.toByte(),
                        )
                        composer.updateRememberedValue(onSubmit)
                    }
                    WaTextField_wgoceCA(
                        phone, onPhoneChange as Function1<*, *>, "Phone number with country code", null,
                        false, 4, 2, onSubmit as Function0<*>, false, "+90 555 123 45 67", false, false, 0, composer,
                        807076272, 0, 32024,
                    )
                    ErrorNote(errorState.value as String?, null, composer, 0, 2)
                    // The button is enabled once the entered number holds at least six digits.
                    val currentPhone = phoneState.value as String
                    // Only digits count; spaces, "+" and dashes are ignored. For example, "+90
                    // 555" gives 5 digits and the button stays disabled, while "+90 555 123" gives
                    // 8 and enables it.
                    var digits = 0
                    for (index in 0 until currentPhone.length) {
                        if (Character.isDigit(currentPhone[index])) {
                            digits++
                        }
                    }
                    val enoughDigits = digits >= 6
                    val busy = busyState.value as Boolean
                    // The same four inputs are compared again because the button handler has its
                    // own remembered slot. The comparisons made for submit cannot be reused.
                    val buttonInputsChanged = composer.changedInstance(scope) or composer.changedInstance(sender) or
                        composer.changed(action) or composer.changed(callback)
                    var onOpen = composer.rememberedValue()
                    if (buttonInputsChanged || onOpen === empty) {
                        // Same handler class as submit, told apart only by the trailing tag: 1 for
                        // submit and 2 for the button.
                        onOpen = `AuthScreensKt$$ExternalSyntheticLambda7`(
                            scope, phoneState, busyState, errorState, sender, action, callback, 2.toByte(),
                        )
                        composer.updateRememberedValue(onOpen)
                    }
                    WaButton(
                        "Open chat", onOpen as Function0<*>, null, BtnStyle.Primary, enoughDigits, false, true,
                        busy, null, composer, 1575942, 292,
                    )
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                unit
            }

            1 -> {
                val text = firstCapture as String
                val sender = secondCapture as LocalSender
                val firstMessage = fourthCapture as Message?
                val secondMessage = fifthCapture as Message?
                val secondText = sixthCapture as String
                val modifier = seventhCapture as Modifier
                val composer = composerArg as GapComposer
                // This restart body ignores changedArg and re-invokes Composer with the stored
                // arguments and a changed value built from 1.
                val changedFlags = Updater.updateChangedFlags(1)
                Composer(text, sender, firstMessage, secondMessage, secondText, action, modifier, composer, changedFlags)
                unit
            }

            2 -> {
                val fingerprintHandler = fourthCapture as Function1<*, *>?
                val onFingerprint = firstCapture as Function0<*>
                val passwordState = fifthCapture as MutableState<*>
                // Error and busy are only read here, so they are typed as State.
                val errorState: State<*> = sixthCapture as MutableState<*>
                val busyState: State<*> = seventhCapture as MutableState<*>
                val onForgotPassword = secondCapture as Function0<*>
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val password = passwordState.value as String
                    var onPasswordChange = composer.rememberedValue()
                    if (onPasswordChange === empty) {
                        onPasswordChange = `BasicTextKt$$ExternalSyntheticLambda2`(passwordState, 14.toByte())
                        composer.updateRememberedValue(onPasswordChange)
                    }
                    // The same action handles both the keyboard action on the field and the Unlock
                    // button.
                    val onUnlock = action
                    WaTextField_wgoceCA(
                        password, onPasswordChange as Function1<*, *>, "Password", null, true, 0, 7, onUnlock,
                        false, null, false, false, 0, composer, 1597872, 0, 32552,
                    )
                    ErrorNote(errorState.value as String?, null, composer, 0, 2)
                    val busy = busyState.value as Boolean
                    // An empty password keeps Unlock disabled; any single character enables it.
                    val hasPassword = (passwordState.value as String).length > 0
                    WaButton(
                        "Unlock", onUnlock, null, BtnStyle.Primary, hasPassword, false, true,
                        busy, null, composer, 1575942, 292,
                    )
                    // The two branches open replace groups with different keys, so their slots
                    // never mix when fingerprintHandler goes between null and non-null.
                    // composer.end(false) below closes whichever group was opened.
                    if (fingerprintHandler != null) {
                        composer.startReplaceGroup(790129210)
                        val lock: ImageVector = WaIcons.lock
                        WaButton(
                            "Use fingerprint", onFingerprint, null, BtnStyle.Ghost, false, false,
                            true, false, lock, composer, 1575942, 180,
                        )
                    } else {
                        composer.startReplaceGroup(-1275707930)
                    }
                    composer.end(false)
                    // A full-width box with centered alignment places the link in the middle of
                    // the column's width.
                    val boxModifier = emptyModifier.fillMaxWidth(1.0f)
                    val boxPolicy: MeasurePolicy = maybeCachedBoxMeasurePolicy(Alignment.Center, false)
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val localMap: PersistentCompositionLocalHashMap = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, boxModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, boxPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, localMap, setResolvedCompositionLocals)
                    Updater.set_impl(composer, hashCode, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, setModifier)
                    LinkButton_FHprtrg(
                        "Forgot your password?", onForgotPassword, null, WaType.small, 0L,
                        null, composer, 6, 52,
                    )
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                unit
            }

            else -> {
                val recoveryKeyState = fifthCapture as MutableState<*>
                val newPasswordState = sixthCapture as MutableState<*>
                val confirmState = seventhCapture as MutableState<*>
                val errorState: State<*> = firstCapture as MutableState<*>
                val busyState: State<*> = secondCapture as MutableState<*>
                val onBack = fourthCapture as Function0<*>
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Each of the three field handlers below takes its own remembered slot in call
                    // order, so reordering the fields would swap their handlers between
                    // compositions.
                    val recoveryKey = recoveryKeyState.value as String
                    var onRecoveryKeyChange = composer.rememberedValue()
                    if (onRecoveryKeyChange === empty) {
                        onRecoveryKeyChange = `BasicTextKt$$ExternalSyntheticLambda2`(recoveryKeyState, 15.toByte())
                        composer.updateRememberedValue(onRecoveryKeyChange)
                    }
                    WaTextField_wgoceCA(
                        recoveryKey, onRecoveryKeyChange as Function1<*, *>, "Recovery key", null, false, 0, 0, null,
                        false, null, true, false, 3, composer, 432, 438, 25592,
                    )
                    val newPassword = newPasswordState.value as String
                    var onNewPasswordChange = composer.rememberedValue()
                    if (onNewPasswordChange === empty) {
                        onNewPasswordChange = `BasicTextKt$$ExternalSyntheticLambda2`(newPasswordState, 16.toByte())
                        composer.updateRememberedValue(onNewPasswordChange)
                    }
                    WaTextField_wgoceCA(
                        newPassword, onNewPasswordChange as Function1<*, *>, "New password", null, true, 0, 0, null,
                        false, null, false, false, 0, composer, 25008, 0, 32744,
                    )
                    val confirmPassword = confirmState.value as String
                    var onConfirmChange = composer.rememberedValue()
                    if (onConfirmChange === empty) {
                        onConfirmChange = `BasicTextKt$$ExternalSyntheticLambda2`(confirmState, 17.toByte())
                        composer.updateRememberedValue(onConfirmChange)
                    }
                    val onReset = action
                    WaTextField_wgoceCA(
                        confirmPassword, onConfirmChange as Function1<*, *>, "Confirm new password", null, true, 0, 7,
                        onReset, false, null, false, false, 0, composer, 1597872, 0, 32552,
                    )
                    // The hints read the new password's current value, so they update as the user
                    // types.
                    PasswordHints(newPasswordState.value as String, composer, 0)
                    ErrorNote(errorState.value as String?, null, composer, 0, 2)
                    val busy = busyState.value as Boolean
                    // Reset is enabled only when the recovery key has a non-whitespace character
                    // and the new password has at least 8 characters. For example, key "   " with
                    // password "abcdefgh" stays disabled, and key "k1" with "abcdefg" (7
                    // characters) also stays disabled.
                    val canReset = !(recoveryKeyState.value as String).isBlank() &&
                        (newPasswordState.value as String).length >= 8
                    WaButton(
                        "Reset password", onReset, null, BtnStyle.Primary, canReset, false, true,
                        busy, null, composer, 1575942, 292,
                    )
                    // Same centered full-width box as in the unlock branch, here holding the back
                    // link.
                    val boxModifier = emptyModifier.fillMaxWidth(1.0f)
                    val boxPolicy: MeasurePolicy = maybeCachedBoxMeasurePolicy(Alignment.Center, false)
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val localMap: PersistentCompositionLocalHashMap = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, boxModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, boxPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, localMap, setResolvedCompositionLocals)
                    Updater.set_impl(composer, hashCode, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, setModifier)
                    LinkButton_FHprtrg(
                        "Back to unlock", onBack, null, WaType.small, 0L, null,
                        composer, 6, 52,
                    )
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                unit
            }
        }
    }
}
