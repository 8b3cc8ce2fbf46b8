package io.github.galtetor.walmobile.ui

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import io.github.galtetor.walmobile.MainActivity
import io.github.galtetor.walmobile.WaLoggerApp
import io.github.galtetor.walmobile.data.AppGraph
import io.github.galtetor.walmobile.engine.WaService
import io.github.galtetor.walmobile.stubs.StandInAccount
import io.github.galtetor.walmobile.stubs.StandInWhatsAppWeb
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

typealias ShellRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

const val ME = "491700000001@c.us"
const val PASSWORD = "quiet-harbour-7"

/** Time [minutesAgo] before now, in the page's seconds. */
fun ago(minutesAgo: Long): Long = System.currentTimeMillis() / 1000 - minutesAgo * 60

/**
 * Takes the running MainActivity (sign-up screen) to the main shell the way a user gets there:
 * a fresh stand-in page holding what [fill] puts into a linked account, a vault created with
 * [PASSWORD], onboarding done, and the logging service started (it starts the engine, which
 * syncs the account). Returns once the chat list shows [waitFor] and the first sync is done.
 */
fun ShellRule.startShell(waitFor: String, fill: StandInAccount.() -> Unit): Pair<AppGraph, StandInWhatsAppWeb> {
    val page = StandInWhatsAppWeb.reset()
    // The account is linked and filled before the service starts, so the engine's first sync
    // already finds the test's chats.
    page.account().linkedAs(ME, null).fill()
    val app = ApplicationProvider.getApplicationContext<WaLoggerApp>()
    val graph = app.graph
    // The controller's own first read of the onboarding flag must not land after ours.
    waitFor { graph.controller.onboarded.value != null }
    runBlocking {
        // Creating the vault and finishing onboarding in one blocking call means both are stored
        // before the activity is recreated below.
        graph.controller.create(PASSWORD)
        graph.controller.completeOnboarding(force = true)
    }
    graph.controller.clearRecoveryPhrase()
    // Robolectric records startService calls instead of running them; this takes the next queued
    // start intent, which is null when none was queued.
    val started = shadowOf(app).nextStartedService
    // The first activity's start-up load may still be reading the onboarding flag, and its late
    // result would undo this onboarding (a user signs up long after it): started again, the
    // activity loads the vault and the flag as they are now.
    activityRule.scenario.recreate()
    // The service is built by hand from that intent; only its onCreate runs here, not
    // onStartCommand.
    Robolectric.buildService(WaService::class.java, started).create()
    waitText(waitFor, 30_000)
    // The page's later events then meet messages that are already logged.
    waitFor { graph.repo.getState("initial_sync_done") != null }
    return graph to page
}

fun ShellRule.waitText(text: String, timeout: Long = 30_000, substring: Boolean = false) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits for [done] with the main looper idled (page frames reach the app through it). */
fun ShellRule.waitFor(timeout: Long = 30_000, done: () -> Boolean) =
    waitUntil(timeout) { ShadowLooper.idleMainLooper(); done() }

/**
 * onNodeWithText needs exactly one match, so a text shown twice makes the click fail.
 */
fun ShellRule.click(text: String, substring: Boolean = false): SemanticsNodeInteraction =
    onNodeWithText(text, substring = substring).performClick()

/** Nodes whose click action is labelled [label] (rows, tabs, quotes and media carry one). */
fun clickLabelled(label: String) =
    SemanticsMatcher("click $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

/**
 * This also needs exactly one node carrying that click label.
 */
fun ShellRule.clickLabel(label: String): SemanticsNodeInteraction = onNode(clickLabelled(label)).performClick()

/** The text field that comes first below the text [anchor] (a field's label sits above it). */
fun ShellRule.field(anchor: String, substring: Boolean = false): SemanticsNodeInteraction {
    val label = onNode(hasText(anchor, substring = substring)).fetchSemanticsNode()
    val below = label.positionInRoot.y + label.size.height
    val fields = onAllNodes(hasSetTextAction())
    val tops = fields.fetchSemanticsNodes().map { it.positionInRoot.y }
    // Of the fields whose top is at or below the label's bottom, the nearest one wins. A label
    // ending at y 200 with fields at 150, 240 and 320 gives the field at 240. With no field below,
    // minBy throws NoSuchElementException.
    return fields[tops.indices.filter { tops[it] >= below }.minBy { tops[it] }]
}

/** The first view of type [T] under [root]. */
inline fun <reified T : View> findView(root: View): T? = T::class.java.cast(findView(root, T::class.java))

/**
 * Searches depth-first with the parent before its children and the children in index order, so it
 * returns the first match in pre-order, which may be root itself.
 */
fun findView(root: View, type: Class<*>): View? = when {
    type.isInstance(root) -> root
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findView(root.getChildAt(it), type) }
    else -> null
}

/**
 * Checks the tree once, without waiting, unlike waitText.
 */
fun ShellRule.has(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

/**
 * Gives the top edge in root pixels, for comparing where two texts sit; it needs exactly one node
 * with that exact text.
 */
fun ShellRule.top(text: String) = onNode(hasText(text)).fetchSemanticsNode().boundsInRoot.top
