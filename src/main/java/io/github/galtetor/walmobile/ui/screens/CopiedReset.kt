package io.github.galtetor.walmobile.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/** Clears [copied] two seconds after it was set. */
internal suspend fun resetCopiedAfterDelay(copied: MutableState<Boolean>) {
    // It returns at once when nothing was copied, so no delay starts.
    if (!copied.value) return
    // If cancelled during the wait, copied stays true.
    delay(2000L)
    copied.value = false
}

/** Clears [copied] five seconds after it was set. */
internal suspend fun resetCopiedAfterLongDelay(copied: MutableState<Boolean>) {
    if (!copied.value) return
    delay(5000L)
    copied.value = false
}

/** Suspends until [copied] is set and returns its value. */
internal suspend fun waitForCopied(copied: MutableState<Boolean>): Boolean =
    snapshotFlow { copied.value }.first { it }
