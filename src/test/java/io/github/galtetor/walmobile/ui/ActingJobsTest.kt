/*
 * Drives MainActivity through Compose semantics to act on chats, then checks what the
 * StandInWhatsAppWeb page's account recorded: sent payloads, reactions, and who holds the page's
 * WebView. rule.startShell fills the account and returns the app graph and the page. Each test
 * clicks, types and long-presses nodes found by text or content description, then waits with
 * rule.waitFor or waitUntil for the account or the screen to change. menu opens a message's
 * context menu by long press and picks an item. The 400 by 800 dp window fixes the layout these
 * lookups expect.
 */
package io.github.galtetor.walmobile.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import io.github.galtetor.walmobile.MainActivity
import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.stubs.StandInAccount.text
import java.io.ByteArrayInputStream
import android.webkit.WebView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Sending, reacting and the WA Web tab through MainActivity against the stand-in page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ActingJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun sendReplyEditReactDeleteAttachVoiceAndNewChat() {
        val ida = "491712121212@c.us"
        // One incoming and one own message, plus the number that the new chat at the end opens.
        val (_, page) = rule.startShell("Ida") {
            chat(ida, "Ida").message(text(ida, ida, false, "H1", "hello there", ago(5)))
            message(text(ida, ME, true, "M1", "mine new", ago(1)))
            registered("4915100000009")
        }
        val account = page.account()
        val activity = rule.activity
        // Waits for exactly n recorded sends, so each send is checked on its own.
        fun sent(n: Int) = rule.waitFor { account.sent().size == n }
        // The matcher is resolved at each use, so it keeps finding the compose field across
        // screens, and fails if more than one text field shows.
        val field = rule.onNode(hasSetTextAction())
        rule.clickLabel("Ida")
        rule.waitText("mine new", substring = true)
        // Text, then a reply that quotes the message it answers.
        field.performTextInput("hi ida")
        rule.onNodeWithContentDescription("Send").performClick()
        sent(1)
        assertEquals("hi ida", account.sent()[0].getString("body"))
        // Replying to the incoming message makes the next send carry H1 as quotedStanzaID.
        menu("hello there", "Reply")
        field.performTextInput("a reply")
        rule.onNodeWithContentDescription("Send").performClick()
        sent(2)
        assertEquals("H1", account.sent()[1].getString("quotedStanzaID"))
        // Edit own message, react to another's, delete own for everyone.
        menu("mine new", "Edit")
        field.performTextReplacement("mine edited")
        rule.onNodeWithContentDescription("Save the edit").performClick()
        // The bubble, not the field that still holds the text until the edit is sent.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("mine edited", substring = true) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        menu("hello there", "React 👍")
        // The reaction is keyed by the message's serialized id, with false for an incoming
        // message.
        rule.waitFor { account.reactions()["false_${ida}_H1"] == "👍" }
        menu("mine edited", "Delete for everyone…")
        rule.click("Yes, delete for everyone")
        // The own message stays in the log, marked as deleted for everyone.
        rule.waitText("Deleted for everyone", substring = true)
        // A picked file goes as a document.
        val picked = Uri.parse("content://picked/notes.txt")
        // The shadow content resolver serves these bytes when the app opens the picked uri.
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream("notes".toByteArray()))
        rule.onNodeWithContentDescription("Attach a file").performClick()
        rule.waitForIdle()
        // The picker intent the app launched for a result, answered with the uri as if a user had
        // picked the file.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        rule.onNodeWithContentDescription("Send").performClick()
        sent(3)
        assertEquals("document", account.sent()[2].getString("type"))
        // A voice note from the stand-in microphone (the recorder keeps notes of 1 s or more).
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Record a voice message").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Record a voice message").performClick()
        rule.waitText("Recording", substring = true)
        // Real clock time passes here, and 1100 ms clears the one-second minimum with margin.
        Thread.sleep(1100)
        rule.onNodeWithContentDescription("Send voice message").performClick()
        sent(4)
        assertEquals("ptt", account.sent()[3].getString("type"))
        // A new chat by phone number opens, and what is sent there reaches that number.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithContentDescription("New chat").performClick()
        // The number field is the last text field, and spaces and the plus sign are dropped,
        // giving 4915100000009.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("+49 151 00000009")
        rule.click("Open chat")
        rule.waitText("4915100000009")
        field.performTextInput("hello new")
        rule.onNodeWithContentDescription("Send").performClick()
        sent(5)
        // The remote id is the number with @c.us appended.
        assertEquals("4915100000009@c.us", account.sent()[4].getJSONObject("id").getString("remote"))
    }

    /** Opens the menu of the message showing [text] and picks [item]. */
    private fun menu(text: String, item: String) {
        // Long-presses at the left middle of the first node showing the text, which opens that
        // message's menu.
        rule.onAllNodesWithText(text, substring = true).onFirst().performTouchInput { longClick(centerLeft) }
        // An item is matched by its text or through clickLabelled, so either form of menu entry is
        // found.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(item) or clickLabelled(item)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(item) or clickLabelled(item)).performClick()
    }

    @Test
    fun reactionsShowAsChipsInTheDialogAndInTheMenu() {
        val ida = "491712121212@c.us"
        val (graph, page) = rule.startShell("Ida") {
            chat(ida, "Ida").contact(ida, "Ida Ray", null, false)
            message(text(ida, ida, false, "H1", "hello there", ago(5)))
            message(text(ida, ME, true, "M1", "mine", ago(1)))
        }
        val mine = "true_${ida}_M1"
        // A chip is a node with the Show reactions click label and the emoji's text.
        fun chip(emoji: String) = clickLabelled("Show reactions") and hasText(emoji)
        // Waits until there are exactly as many chips as emoji given and each emoji is on exactly
        // one chip, so leftover chips fail the wait.
        fun chips(vararg emoji: String) = rule.waitFor {
            rule.onAllNodes(clickLabelled("Show reactions")).fetchSemanticsNodes().size == emoji.size &&
                emoji.all { rule.onAllNodes(chip(it)).fetchSemanticsNodes().size == 1 }
        }
        rule.clickLabel("Ida")
        rule.waitText("mine", substring = true)
        // A contact's reaction and my own show under their messages.
        page.react(mine, ida, "\u2764")
        menu("hello there", "React \uD83D\uDC4D")
        chips("\u2764", "\uD83D\uDC4D")
        // The dialog tells who reacted with what, and when.
        rule.onNode(chip("\u2764")).performClick()
        rule.waitText("Reactions")
        // The reaction's ts comes from the api, so the dialog's time can be compared through the
        // same Formatter.
        val ts = runBlocking { graph.api.fetchMessages(ida) }.items.first { it.id == mine }.reactions.single().ts
        assertTrue(rule.has("Ida Ray") && rule.has(Formatter().dateTime(ts)))
        rule.onNodeWithContentDescription("Close").performClick()
        // A changed reaction replaces the old one; taking mine back in the menu removes it.
        page.react(mine, ida, "\uD83D\uDE02")
        // The peer's new emoji replaces the earlier one, so M1 still carries one chip.
        chips("\uD83D\uDC4D", "\uD83D\uDE02")
        // Picking the same reaction again in the menu takes it back.
        menu("hello there", "React \uD83D\uDC4D")
        chips("\uD83D\uDE02")
        // A taken-back reaction is recorded on the page as an empty string.
        assertEquals("", page.account().reactions()["false_${ida}_H1"])
    }

    @Test
    fun waWebTabShowsTheLivePage() {
        val (graph, page) = rule.startShell("Kai") { chat("491713131313@c.us", "Kai") }
        val root = rule.activity.window.decorView
        rule.clickLabel("WA Web")
        // The tab must show the very WebView instance the page uses, found by identity in the
        // activity's view tree.
        rule.waitFor { findView<WebView>(root) === page.currentView() }
        // While the tab shows the page, the engine reports it as borrowed.
        assertTrue(graph.engine.borrowed.value)
        // Leaving the tab gives the page back to the engine.
        rule.clickLabel("Chats")
        // Leaving detaches the WebView from any parent and clears borrowed.
        rule.waitFor { page.currentView()!!.parent == null && !graph.engine.borrowed.value }
    }
}
