/*
 * Shared helpers for the Robolectric tests: they reach the running WaLoggerApp and its graph,
 * start MainActivity, wait for Compose text while running the main looper, and type into fields by
 * position. They also put the vault into a signed-up state through the controller, without the UI.
 * signedUp runs onboardingChecked first, and every waiting helper gives up after 30 seconds
 * instead of hanging.
 */
package io.github.galtetor.walmobile

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.galtetor.walmobile.data.AppGraph
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/** Helpers of the start, vault and diagnostics tests (writer t1). */
val app: WaLoggerApp get() = ApplicationProvider.getApplicationContext()
/**
 * This is a getter, not a stored value, so each use reads app.graph at that moment.
 */
val graph: AppGraph get() = app.graph

const val PW = "correct horse 42"

/** Starts MainActivity as the launcher does, with an optional "open" extra. */
fun launchMain(open: String? = null): ActivityScenario<MainActivity> =
    ActivityScenario.launch(Intent(app, MainActivity::class.java).apply { if (open != null) putExtra("open", open) })

/** Compose's waitUntil does not run the main looper, where Dispatchers.Main and mainExecutor post: this does. */
fun ComposeTestRule.await(timeoutMs: Long = 30_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { ShadowLooper.idleMainLooper(); condition() }

/**
 * The match is on a substring, so a label inside longer text is still found, such as an error
 * followed by a retry wait.
 */
fun ComposeTestRule.waitText(text: String, timeoutMs: Long = 30_000) =
    await(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * The index counts only nodes with a set-text action, in the order the semantics tree lists them.
 */
fun ComposeTestRule.field(index: Int): SemanticsNodeInteraction = onAllNodes(hasSetTextAction())[index]

/**
 * Clearing first makes a second call replace the field's text instead of adding to it.
 */
fun ComposeTestRule.type(index: Int, text: String) = field(index).run { performTextClearance(); performTextInput(text) }

/** Waits for the controller's own start-up check of the onboarding flag, as it ends in use before any sign-up. */
fun onboardingChecked() {
    // Polls every 5 ms and runs the main looper each time, until onboarded is no longer null.
    // After 30 seconds, check throws IllegalStateException.
    val until = System.currentTimeMillis() + 30_000
    while (graph.controller.onboarded.value == null) {
        check(System.currentTimeMillis() < until) { "the onboarding check did not end" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(5)
    }
}

/** Sign-up as the controller does it; [onboarded] also finishes onboarding. Returns the recovery key. */
fun signedUp(onboarded: Boolean = false): String {
    onboardingChecked()   // else its late result would undo the onboarding
    return runBlocking {
        graph.controller.create(PW)
        if (onboarded) graph.controller.completeOnboarding(force = true)
        // The key is read before clearRecoveryPhrase empties pendingRecoveryKey, and it is
        // returned to the caller.
        graph.controller.pendingRecoveryKey.value!!.also { graph.controller.clearRecoveryPhrase() }
    }
}
