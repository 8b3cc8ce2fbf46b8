package io.github.galtetor.walmobile.ui

import android.view.WindowManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import io.github.galtetor.walmobile.MainActivity
import io.github.galtetor.walmobile.stubs.StandInAccount.text
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings through MainActivity: each Settings section against the real graph and the stand-in page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class SettingsJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun readReceiptsMarkAnOpenedChatReadOnlyWhileOn() {
        val lea = "491714141414@c.us"
        val (graph, page) = rule.startShell("Lea") { chat(lea, "Lea").message(text(lea, lea, false, "L1", "one", ago(3))) }
        rule.clickLabel("Lea")
        rule.waitText("one", substring = true)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.clickLabel("Settings")
        tap("Send read receipts")
        // The toggle must reach the stored settings before the chat is opened again, or the second
        // visit could still see receipts off.
        rule.waitFor { graph.settings.get().readReceipts }
        rule.clickLabel("Chats")
        rule.clickLabel("Lea")
        rule.waitFor { page.markedRead().isNotEmpty() }
        // Exactly one entry: the first visit, made while receipts were still off, added nothing,
        // and the visit made with them on added the chat once.
        assertEquals(listOf(lea), page.markedRead())
    }

    @Test
    fun settingsSectionsStoreAndAct() {
        val lea = "491714141414@c.us"
        val (graph, page) = rule.startShell("Lea") {
            chat(lea, "Lea").message(text(lea, lea, false, "L1", "one", ago(3)))
            message(text(lea, lea, false, "L2", "two", ago(2)))
        }
        rule.clickLabel("Settings")
        rule.waitText("Change password")
        // Password: the new one works, the old one no longer does.
        rule.field("Current password").performTextInput(PASSWORD)
        rule.field("New password").performTextInput("brisk-lantern-88")
        rule.field("Confirm new password").performTextInput("brisk-lantern-88")
        tap("Change password")
        rule.waitText("Password changed.", 30_000)
        // For the new password, verifyPassword returning normally is the check; for the old one it
        // must throw.
        runBlocking { graph.vault.verifyPassword("brisk-lantern-88") }
        assertTrue(runCatching { runBlocking { graph.vault.verifyPassword(PASSWORD) } }.isFailure)
        // Recovery key: a new one is shown once.
        rule.field("Creates a new recovery key", substring = true).performTextInput("brisk-lantern-88")
        tap("Generate new recovery key")
        rule.waitText("I have saved it", 30_000)
        // Logging: a number is stored and read back.
        rule.field("Largest media file to download (MB)").performTextReplacement("55")
        // Several sections have a Save button; the first one in the tree is taken here, and the
        // mediaMaxMb check below shows it is the Logging one.
        rule.onAllNodesWithText("Save").onFirst().performScrollTo().performClick()
        rule.waitText("Saved.")
        assertEquals(55, graph.settings.get().mediaMaxMb)
        // Background: keep awake, auto-lock at once, secure screen.
        tap("Keep awake while logging")
        tap("At once")
        tap("Secure screen")
        // The taps only queue writes and a window change; idling lets them land before the prefs
        // and the window flags are read.
        rule.waitForIdle()
        assertTrue(graph.prefs.keepAwake.value && graph.prefs.autoLockMinutes.value == 0)
        // Kotlin's infix and binds tighter than !=, so this tests whether the FLAG_SECURE bit is
        // set.
        assertTrue(rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // Storage counts what is logged.
        rule.onNodeWithText("Messages").performScrollTo()
        assertTrue(rule.has("2"))
        // WhatsApp: log out (two taps) unlinks the account.
        tap("Log out")
        // The first tap only arms the button, which then reads Tap again to confirm; this second
        // tap logs out.
        tap("Tap again to confirm")
        rule.waitFor(20_000) { !page.account().isLinked }
        // Danger zone: the password, then two taps, empties the log; the audit log lists it all.
        rule.field("Permanently deletes", substring = true).performTextInput("brisk-lantern-88")
        tap("Wipe all logged data")
        tap("Tap again to wipe everything")
        rule.waitText("All logged data was wiped.", 30_000)
        assertEquals(0, runBlocking { graph.api.chats() }.size)
        for (event in listOf("password_changed", "recovery_key_rotated", "settings_changed", "wa_logout", "data_wiped")) {
            rule.waitText(event)
        }
    }
}
