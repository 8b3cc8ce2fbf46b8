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
val graph: AppGraph get() = app.graph

const val PW = "correct horse 42"

/** Starts MainActivity as the launcher does, with an optional "open" extra. */
fun launchMain(open: String? = null): ActivityScenario<MainActivity> =
    ActivityScenario.launch(Intent(app, MainActivity::class.java).apply { if (open != null) putExtra("open", open) })

fun ComposeTestRule.waitText(text: String, timeoutMs: Long = 30_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.field(index: Int): SemanticsNodeInteraction = onAllNodes(hasSetTextAction())[index]

fun ComposeTestRule.type(index: Int, text: String) = field(index).run { performTextClearance(); performTextInput(text) }

/** Sign-up as the controller does it; [onboarded] also finishes onboarding. Returns the recovery key. */
fun signedUp(onboarded: Boolean = false): String = runBlocking {
    // The controller's own start-up check of the onboarding flag ends first, as it does in use.
    while (graph.controller.onboarded.value == null) { ShadowLooper.idleMainLooper(); Thread.sleep(5) }
    graph.vault.load()
    graph.controller.create(PW)
    if (onboarded) graph.controller.completeOnboarding(force = true)
    graph.controller.pendingRecoveryKey.value!!.also { graph.controller.clearRecoveryPhrase() }
}
