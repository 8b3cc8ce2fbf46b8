package io.github.galtetor.walmobile.ui

import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import io.github.galtetor.walmobile.MainActivity
import io.github.galtetor.walmobile.WaLoggerApp
import io.github.galtetor.walmobile.core.ApiException
import io.github.galtetor.walmobile.store.SettingsStore
import io.github.galtetor.walmobile.stubs.StandInAccount.text
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J19 (WA Web tab) and J20 (Settings) through MainActivity against the stand-in page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h4000dp")
class SettingsJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    private val ivy = "491712121212@c.us"

    @Test
    fun j19_waWebTabShowsTheLivePageAndGivesItBack() {
        val (graph, page) = rule.startShell("Ivy") { chat(ivy, "Ivy").message(text(ivy, ivy, false, "I1", "hi", ago(5))) }
        rule.clickLabel("WA Web")
        rule.waitUntil(10_000) { findView<WebView>(rule.activity.window.decorView) != null }
        val web = findView<WebView>(rule.activity.window.decorView)!!
        assertSame("the engine's own page is shown", page.currentView(), web)
        assertTrue(graph.engine.borrowed.value)
        // While shown, a tapped outside link opens in another app and the view stays on WhatsApp.
        val app = ApplicationProvider.getApplicationContext<WaLoggerApp>()
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, link("https://example.org/a")))
        assertEquals(Uri.parse("https://example.org/a"), shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.data)
        rule.clickLabel("Chats")
        rule.waitText("Ivy")
        rule.waitUntil(10_000) { !graph.engine.borrowed.value }
        assertNull("given back", web.parent)
        assertSame("still the live page", web, page.currentView())
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, link("https://example.org/b")))
        assertNull("not borrowed: no app opened", shadowOf(app).nextStartedActivity)
    }

    @Test
    fun j20_settingsPasswordKeyLoggingWhatsAppBackgroundStorageAuditWipe() {
        val (graph, page) = rule.startShell("Ivy") {
            chat(ivy, "Ivy").message(text(ivy, ivy, false, "I1", "one", ago(6)))
            message(text(ivy, ivy, false, "I2", "two", ago(5)))
        }
        rule.clickLabel("Settings")
        rule.waitText("Largest media file to download (MB)")
        rule.waitUntil(20_000) { storage("Messages") == "2" }
        // Password: the new one unlocks, the old one no longer does.
        val newPw = "silver-lantern-93"
        fill(0, PASSWORD); fill(1, newPw); fill(2, newPw)
        tap("Change password")
        rule.waitText("Password changed.")
        runBlocking { graph.vault.unlock(newPw) }
        assertTrue(runCatching { runBlocking { graph.vault.unlock(PASSWORD) } }.exceptionOrNull() is ApiException)
        // Recovery key: a new key is shown once.
        fill(3, newPw)
        tap("Generate new recovery key")
        rule.waitText("I have saved it")
        tap("I have saved it")
        rule.waitText("Generate new recovery key")
        assertFalse(rule.has("I have saved it"))
        // Logging: a changed number is stored and read back.
        rule.onAllNodes(hasSetTextAction())[4].performTextReplacement("37")
        rule.onAllNodesWithText("Save")[0].performClick()
        rule.waitText("Saved.")
        assertEquals(37, SettingsStore(graph.repo).get().mediaMaxMb)
        // Background: secure screen sets FLAG_SECURE on the window; auto-lock is kept.
        tap("Secure screen")
        tap("1 min")
        rule.waitUntil(5_000) { rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        assertEquals(1, graph.prefs.autoLockMinutes.value)
        // WhatsApp: log out (two taps) unlinks the account.
        tap("Log out")
        tap("Tap again to confirm")
        rule.waitText("Logged out of WhatsApp.")
        assertFalse(page.account().isLinked)
        rule.waitText("Not linked")   // the section's status pill follows the engine
        // Wipe: a wrong password is refused and keeps the log; the right one in two taps empties it.
        val danger = rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size - 1
        fill(danger, "wrong password")
        tap("Wipe all logged data")
        tap("Tap again to wipe everything")
        rule.waitText("Wrong password.")
        assertEquals("2", storage("Messages"))
        fill(danger, newPw)
        tap("Wipe all logged data")
        assertEquals("2", storage("Messages"))
        tap("Tap again to wipe everything")
        rule.waitText("All logged data was wiped.")
        rule.waitUntil(10_000) { storage("Messages") == "0" }
        // The audit log lists what was done here.
        for (e in listOf("password_changed", "recovery_key_rotated", "settings_changed", "wa_logout", "data_wiped")) rule.waitText(e)
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    private fun fill(index: Int, value: String) = rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(value)

    /** The value shown beside [label] in the storage section. */
    private fun storage(label: String): String? {
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        val row = texts.firstOrNull { it.config[SemanticsProperties.Text].joinToString() == label } ?: return null
        return texts.firstOrNull { it !== row && it.boundsInRoot.top == row.boundsInRoot.top && it.boundsInRoot.left > row.boundsInRoot.left }
            ?.config?.getOrNull(SemanticsProperties.Text)?.joinToString()
    }

    /** A link the user tapped in the page. */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
