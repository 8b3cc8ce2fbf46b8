package io.github.galtetor.walmobile.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import io.github.galtetor.walmobile.core.userMessage

/** Unlocks with the entered password, shows any error and clears the busy flag. */
internal suspend fun unlockSubmit(
    actions: AuthActions,
    password: State<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Any exception becomes the error text. Busy is cleared whether unlock succeeds or fails, so
    // the form can be submitted again.
    try {
        actions.unlock(password.value)
    } catch (e: Exception) {
        error.value = e.userMessage()
    } finally {
        busy.value = false
    }
}

/** Creates the store with the entered password, shows any error and clears the busy flag. */
internal suspend fun createSubmit(
    actions: AuthActions,
    password: State<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // This follows the same pattern as unlockSubmit: any failure is shown and busy is always
    // cleared.
    try {
        actions.create(password.value)
    } catch (e: Exception) {
        error.value = e.userMessage()
    } finally {
        busy.value = false
    }
}
