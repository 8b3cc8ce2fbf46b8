/*
 * Drives MainActivity through the reading screens with Compose semantics: the chat list and its
 * filters, a chat's bubbles, paging and jumps, search across and within chats, the deleted feed,
 * and media viewing and playback. Each test fills the account through rule.startShell with
 * timestamps from ago, then clicks and waits on screen text. Later changes such as receive, revoke
 * and edit go through the returned page and must reach the screen without a manual refresh. Data
 * checks call graph.api directly, and started activities and content streams are read through
 * Robolectric shadows.
 */
package io.github.galtetor.walmobile.ui

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import io.github.galtetor.walmobile.MainActivity
import io.github.galtetor.walmobile.data.Session
import io.github.galtetor.walmobile.engine.until
import io.github.galtetor.walmobile.graph
import io.github.galtetor.walmobile.signedUp
import io.github.galtetor.walmobile.ui.screens.ChatListViewModel
import io.github.galtetor.walmobile.core.Formatter
import io.github.galtetor.walmobile.stubs.StandInAccount.text
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.font.FontWeight
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import io.github.galtetor.walmobile.stubs.StandInAccount
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Reading jobs (chat list, chat view, search, deleted feed, media) through MainActivity against the stand-in page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ReadingJobsTest {
    // The v2 rule's compositions resume on the main thread, as on a device (the v1 rule's
    // unconfined dispatcher resumes them on IO threads after a withContext).
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun chatListNewestFirstArchivedRefreshOpen() {
        val alice = "491711111111@c.us"
        val bob = "491722222222@c.us"
        val carol = "491733333333@c.us"
        // Kept to check the list's formatted time of the last message.
        val tAlice = ago(90)
        val (_, page) = rule.startShell("Alice") {
            chat(alice, "Alice").message(text(alice, alice, false, "A1", "hi from alice", tAlice))
            chat(bob, "Bob").message(text(bob, bob, false, "B1", "hi from bob", ago(30)))
            // Built with flags that make this chat show only under the Archived filter, as the
            // checks below expect.
            chat(carol, "Carol", true, false, false).message(text(carol, carol, false, "C1", "old news", ago(10)))
        }
        rule.waitText("Bob")
        // top gives a row's vertical position, so the smaller value is higher.
        assertTrue("newest first", rule.top("Bob") < rule.top("Alice"))
        // The time is in seconds, while listTime takes milliseconds.
        assertTrue("last-message time", rule.has(Formatter().listTime(tAlice * 1000)))
        assertTrue("archived hidden", !rule.has("Carol"))
        rule.click("Archived")
        rule.waitText("Carol")
        assertTrue(!rule.has("Bob"))
        rule.click("All")
        rule.waitText("Bob")
        // A new message moves its chat to the top without a manual refresh.
        page.receive(text(alice, alice, false, "A2", "alice again", ago(0)))
        // Only the arriving message can reorder the list, since nothing is refreshed by hand.
        rule.waitUntil(10_000) { rule.top("Alice") < rule.top("Bob") }
        rule.clickLabel("Alice")
        rule.waitText("alice again", substring = true)
        assertTrue(rule.has("hi from alice", substring = true))
    }

    /** A first read of the chat list that fails shows its error, not a spinner that never ends. */
    @Test
    fun chatListFirstLoadFailureShowsItsError() {
        // This test builds the view model itself instead of going through the activity.
        signedUp(onboarded = true)
        // Locking before the model's first read makes that read fail.
        graph.vault.lock()
        val model = ChatListViewModel(Session(graph))
        // until pumps the main looper so the model's load can finish.
        until("first load") { model.error != null }
        // The error text is set and chats stays null, not an empty list.
        assertEquals("The app is locked." to null, model.error to model.chats)
    }

    @Test
    fun chatViewBubblesQuotesPagingSearchDeletedEdits() {
        val dora = "491744444444@c.us"
        val other = "491755555555@c.us"
        val t0 = ago(300)
        val (_, page) = rule.startShell("Dora") {
            chat(dora, "Dora").message(text(dora, dora, false, "Q0", "first of all", t0))
            // Sixty fillers one second apart push the first message out of the newest page.
            for (i in 1..60) message(text(dora, dora, false, "F$i", "filler $i", t0 + i))
            val reply = text(dora, dora, false, "R1", "*bold* reply", t0 + 100)
            // The reply quotes Q0, and the quote's body and id let the bubble show it and jump to
            // it.
            reply.put("quotedMsg", JSONObject().put("type", "chat").put("body", "first of all"))
            reply.put("quotedStanzaID", "Q0").put("quotedParticipant", dora)
            message(reply)
            // A second chat with a match for "first", so the in-chat search can be seen to stay in
            // its chat.
            chat(other, "Otto").message(text(other, other, false, "O1", "first in otto", t0))
        }
        rule.clickLabel("Dora")
        rule.waitText("bold reply", substring = true)
        // Formatted text: the markers are gone and the word is bold.
        val body = rule.onNode(hasText("bold reply", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first()
        // The bold span must cover exactly the word, with the asterisks stripped.
        assertTrue(body.spanStyles.any { it.item.fontWeight == FontWeight.Bold && body.text.substring(it.start, it.end) == "bold" })
        // Only the newest page is loaded: the quoted message is older than it.
        assertEquals(1, rule.onAllNodesWithText("first of all", substring = true).fetchSemanticsNodes().size)
        rule.clickLabel("Jump to quoted message")
        // The trailing space keeps "filler 2" from matching fillers 20 to 29, and the jump lands
        // near Q0, out of view of the reply.
        rule.waitUntil(10_000) { rule.has("filler 2 ", substring = true) && !rule.has("bold reply", substring = true) }
        // Back to the newest, then scroll up: the older page is loaded in front.
        rule.onNodeWithContentDescription("Newest messages").performClick()
        rule.waitText("bold reply", substring = true)
        // Scrolls to the top on every try, since each scroll may load an older page in front,
        // until "filler 1" appears.
        rule.waitUntil(10_000) {
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            rule.has("filler 1 ", substring = true)
        }
        // Search inside the chat finds this chat's messages only; a hit jumps to its message.
        rule.onNodeWithContentDescription("Search in chat").performClick()
        // The search field comes first while the compose field is also present.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("first")
        rule.onAllNodes(hasSetTextAction()).onFirst().performImeAction()
        rule.waitText("first of all")
        assertTrue(!rule.has("first in otto"))
        rule.click("first of all")
        // The hit jumps back to Q0, next to the early fillers.
        rule.waitText("filler 2 ", substring = true)
        // A revoke keeps the logged copy with its notice; an edit keeps the former text.
        page.revoke("false_${dora}_F60")
        page.edit("false_${dora}_F59", "filler changed")
        rule.onNodeWithContentDescription("Newest messages").performClick()
        rule.waitText("Deleted for everyone", substring = true)
        // The revoked text stays visible beside the notice.
        assertTrue(rule.has("filler 60", substring = true))
        rule.waitText("edited")
        // The edited label opens the history, which shows both versions.
        rule.click("edited")
        rule.waitText("Edit history")
        assertTrue(rule.has("filler 59") && rule.has("filler changed"))
    }

    @Test
    fun searchAllMessagesAccentInsensitiveOpensHit() {
        val emil = "491766666666@c.us"
        val fritz = "491777777777@c.us"
        rule.startShell("Emil") {
            chat(emil, "Emil").message(text(emil, emil, false, "E1", "Ein Café au lait?", ago(50)))
            // Sixty newer messages keep the hit out of the chat's newest page.
            for (i in 1..60) message(text(emil, emil, false, "X$i", "noise $i", ago(40) + i))
            chat(fritz, "Fritz").message(text(fritz, fritz, false, "G1", "CAFE time", ago(20)))
            message(text(fritz, fritz, false, "G2", "tea time", ago(19)))
        }
        rule.clickLabel("Search")
        rule.onNode(hasSetTextAction()).performTextInput("cafe")
        rule.onNode(hasSetTextAction()).performImeAction()
        // A hit row shows its text after a colon, which tells it apart from the same text in a
        // bubble.
        rule.waitText(": Ein Café au lait?", substring = true)
        // Case and accents are ignored, and the other message in that chat does not match.
        assertTrue(rule.has(": CAFE time", substring = true) && !rule.has("tea time", substring = true))
        // A hit opens its chat at that message, which lies outside the newest page.
        rule.click(": Ein Café au lait?", substring = true)
        rule.waitText("Ein Café au lait?", substring = true)
        // "noise 1" comes right after the hit, so seeing it shows the chat opened at the hit
        // rather than at the newest.
        rule.waitUntil(10_000) { rule.has("noise 1 ", substring = true) }
    }

    @Test
    fun deletedFeedLoadMoreAndOpenInChat() {
        val gina = "491788888888@c.us"
        val (graph, page) = rule.startShell("Gina") {
            chat(gina, "Gina")
            // Thirty-two messages, of which the last stays undeleted.
            for (i in 1..32) message(text(gina, gina, false, "D$i", "gone $i", ago(60) + i))
        }
        for (i in 1..31) page.revoke("false_${gina}_D$i")
        // The feed opens on all of them (loads that overlap a burst of deletions may end in any order).
        rule.waitFor { runBlocking { graph.api.deletedFeed(limit = 40) }.items.size == 31 }
        rule.clickLabel("Deleted")
        rule.waitText("gone 31", substring = true)
        val list = rule.onNode(hasScrollToIndexAction())
        // Brings the end of the first page into view.
        list.performScrollToNode(hasText("Load more"))
        assertTrue("first page holds 30", !rule.has("gone 1 ", substring = true))
        rule.click("Load more")
        // Scrolls the list to "gone 1", which only the next page brings.
        rule.waitUntil(10_000) { list.performScrollToNode(hasText("gone 1 ", substring = true)); true }
        assertTrue("never deleted", !rule.has("gone 32", substring = true))
        // The last Open in chat belongs to the oldest deletion at the end of the list.
        rule.onAllNodesWithText("Open in chat").onLast().performClick()
        // Opening leaves the feed for the chat, where "gone 1" shows.
        rule.waitUntil(10_000) { rule.has("gone 1 ", substring = true) && !rule.has("Open in chat") }
    }

    @Test
    @Config(qualifiers = "w400dp-h1400dp")
    fun mediaViewerPlayerVoiceSaveAndOpenDocument() {
        val hana = "491799999999@c.us"
        // The GIF goes as video with isGif set, so image, video and GIF are the three viewable
        // kinds.
        val files = mapOf("IMG" to "image", "VID" to "video", "GIF" to "video", "PTT" to "ptt", "DOC" to "document")
        // Each file has 3000 bytes, offset differently by the key's hash, so a saved copy can be
        // matched to its own file.
        val bytes = files.keys.associateWith { k -> ByteArray(3000) { (it * 7 + k.hashCode()).toByte() } }
        val (graph, _) = rule.startShell("Hana") {
            chat(hana, "Hana")
            files.entries.forEachIndexed { i, (k, type) ->
                val raw = StandInAccount.mediaMessage(hana, hana, false, k, type, "application/octet-stream", "$k.bin", null, ago(30) + i)
                if (k == "GIF") raw.put("isGif", true)
                // Attaches the bytes the page hands out for that message's media.
                message(raw).media("false_${hana}_$k", bytes[k], null, null)
            }
        }
        val urls = HashMap<String, String>()
        // Waits until every message's media has a url, keyed by the last part of its id.
        rule.waitFor(20_000) {
            val items = runBlocking { graph.api.fetchMessages(hana).items }
            items.forEach { m -> m.media?.url?.let { urls[m.id.substringAfterLast('_')] = it } }
            urls.size == files.size
        }
        rule.clickLabel("Hana")
        val activity = rule.activity
        // Image: the viewer opens; Save writes the decrypted bytes to the place picked.
        rule.waitUntil(10_000) { rule.onAllNodes(clickLabelled("View")).fetchSemanticsNodes().size == 3 }
        rule.onAllNodes(clickLabelled("View"))[0].performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Close").fetchSemanticsNodes().isNotEmpty() }
        // The viewer's Save is the last such node, since the viewer lies above the chat.
        rule.onAllNodesWithContentDescription("Save").onLast().performClick()
        rule.waitForIdle()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        // Save asks for a destination through the create-document picker.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.action)
        val picked = Uri.parse("content://picked/IMG.bin")
        val out = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(picked, out)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        // All 3000 bytes having been written marks the save as finished.
        rule.waitUntil(10_000) { out.size() == 3000 }
        assertArrayEquals(bytes["IMG"], out.toByteArray())
        rule.onNodeWithContentDescription("Close").performClick()
        // Video and GIF play in the viewer's player from their walm:// url (a GIF loops, muted).
        for ((i, k) in listOf("VID", "GIF").withIndex()) {
            rule.onAllNodes(clickLabelled("View"))[i + 1].performClick()
            rule.waitForIdle()
            // The viewer is a dialog, so its PlayerView is found in the latest dialog's window.
            val player = findView<PlayerView>(ShadowDialog.getLatestDialog().window!!.decorView)!!.player!!
            assertEquals(urls[k], player.currentMediaItem!!.localConfiguration!!.uri.toString())
            // Only the GIF repeats its one item and plays muted.
            assertEquals(k == "GIF", player.repeatMode == Player.REPEAT_MODE_ONE && player.volume == 0f)
            rule.onNodeWithContentDescription("Close").performClick()
        }
        // Voice note: Play hands the walm:// url to the session's audio player.
        rule.onNode(hasContentDescription("Play") and hasClickAction() and !clickLabelled("View")).performClick()
        val audio = graph.controller.session.value!!.audio
        assertEquals("false_${hana}_PTT", audio.state.value.id)
        assertEquals(urls["PTT"], audio.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Document: another app gets a readable copy through the FileProvider.
        rule.clickLabel("Open")
        // Waits until the app starts a VIEW intent for the document.
        rule.waitUntil(10_000) { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val view = shadowOf(activity).nextStartedActivity
        // The intent grants the receiving app read access to the uri.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the granted uri yields the document's original bytes.
        assertArrayEquals(bytes["DOC"], activity.contentResolver.openInputStream(view.data!!)!!.readBytes())
    }

    /** A chat opened before any of its messages were logged moves to the newest once they arrive. */
    @Test
    fun chatOpenedEmptyFollowsArrivingMessagesToTheNewest() {
        val hana = "491788888888@c.us"
        val (_, page) = rule.startShell("Hana") { chat(hana, "Hana") }
        rule.clickLabel("Hana")
        // The empty chat stays open while the 40 messages arrive.
        rule.waitText("No messages", substring = true)
        for (i in 1..40) page.receive(text(hana, hana, false, "H$i", "hello $i", ago(20) + i))
        // "hello 40" is the newest, so seeing it shows the view followed the arrivals.
        rule.waitText("hello 40", substring = true)
    }
}
