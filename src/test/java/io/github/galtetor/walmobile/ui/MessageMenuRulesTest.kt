/*
 * Renders MessageMenu alone inside MainActivity and reads which actions it shows for a message of
 * chosen age, author, type and enabled flag. offered builds a Message stamped ageMs before now and
 * puts it in a state the composition observes. It then waits for idle and lists the visible items
 * in a fixed order. The ages sit ten seconds on either side of the 15 minute and 48 hour limits.
 */
package io.github.galtetor.walmobile.ui

import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import io.github.galtetor.walmobile.MainActivity
import io.github.galtetor.walmobile.core.Message
import io.github.galtetor.walmobile.core.MessageType
import io.github.galtetor.walmobile.ui.components.MessageMenu
import io.github.galtetor.walmobile.ui.theme.WaTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the message menu offers by the message's age, author and type: edit under 15 min, delete under 48 h. */
@RunWith(RobolectricTestRunner::class)
class MessageMenuRulesTest {
    // The app's activity hosts the menu alone (the test manifest's activity is not in the app's manifest).
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun editUnder15MinutesDeleteUnder48HoursOwnMessagesOnly() {
        // Null shows no menu, and each new value recomposes the menu with another message and
        // flag.
        val shown = mutableStateOf<Pair<Message, Boolean>?>(null)
        rule.runOnUiThread {
            // Replaces the activity's own content, so only the menu is on screen.
            rule.activity.setContent {
                WaTheme(darkMode = false) {
                    // All five callbacks are empty, since only which items appear is checked.
                    shown.value?.let { (message, enabled) -> MessageMenu(message, enabled, {}, {}, {}, {}, {}) }
                }
            }
        }
        val minute = 60_000L
        fun offered(ageMs: Long, fromMe: Boolean = true, type: MessageType = MessageType.Chat, enabled: Boolean = true): String {
            // The id joins all the parameters so every call yields a distinct message, and the
            // timestamp is in milliseconds.
            val m = Message("m$ageMs$fromMe$type$enabled", "c@c.us", System.currentTimeMillis() - ageMs, fromMe, type = type, text = "hi")
            shown.value = m to enabled
            rule.waitForIdle()
            // Items are checked in this fixed order and joined with comma and space, so each
            // expected string pins exactly which items show.
            return listOf("Reply", "Copy text", "Edit", "Delete for everyone…")
                .filter { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }.joinToString()
        }
        assertEquals("Reply, Copy text, Edit, Delete for everyone…", offered(15 * minute - 10_000))
        assertEquals("Reply, Copy text, Delete for everyone…", offered(15 * minute + 10_000))
        // Just under 48 hours, an own message can still be deleted but no longer edited.
        assertEquals("Reply, Copy text, Delete for everyone…", offered(48 * 60 * minute - 10_000))
        assertEquals("Reply, Copy text", offered(48 * 60 * minute + 10_000))
        // Only own text messages are edited; only own messages deleted; nothing acts while the page cannot.
        assertEquals("Reply, Copy text, Delete for everyone…", offered(minute, type = MessageType.Image))
        assertEquals("Reply, Copy text", offered(minute, fromMe = false))
        // With enabled false only Copy text, which needs no page, remains.
        assertEquals("Copy text", offered(minute, enabled = false))
    }
}
