/*
 * Drives the app end to end against a scripted WhatsApp Web page. Each test resets the page,
 * prepares its account and signs up through shared helpers. It then either works the Compose UI
 * through rule or polls the shared graph with until. Delayed work such as pings, back-offs and
 * retries runs as the tests advance the Robolectric main looper's clock, so idles and waits are
 * placed to match the engine's schedule. Page actions such as receive, revoke or unlink come only
 * after the engine is logging, and notifications are read back from the shadow NotificationManager
 * by id and tag.
 */
package io.github.galtetor.walmobile.engine

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import io.github.galtetor.walmobile.PW
import io.github.galtetor.walmobile.app
import io.github.galtetor.walmobile.core.MediaStatus
import io.github.galtetor.walmobile.core.ServerEvent
import io.github.galtetor.walmobile.core.SettingsPatch
import io.github.galtetor.walmobile.core.SyncProgress
import io.github.galtetor.walmobile.core.WaState
import io.github.galtetor.walmobile.graph
import io.github.galtetor.walmobile.launchMain
import io.github.galtetor.walmobile.media.MediaAccess
import io.github.galtetor.walmobile.security.VaultState
import io.github.galtetor.walmobile.signedUp
import io.github.galtetor.walmobile.stubs.StandInAccount
import io.github.galtetor.walmobile.stubs.StandInWhatsAppWeb
import io.github.galtetor.walmobile.type
import io.github.galtetor.walmobile.waitText
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowPowerManager

/** The app's engine and service against the stand-in WhatsApp Web page: linking, the service, the engine's life, history sync, live events and media. */
@RunWith(RobolectricTestRunner::class)
class EngineJobsTest {
    /**
     * An empty rule launches no activity; each test opens the main activity with launchMain and
     * closes it through use.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Finishing before a link shows the not-linked warning with a way to continue anyway. The code
     * the page was told to hand out then appears in the app. Entering it on the phone links the
     * account as ME, and Finish sets onboarded.
     */
    @Test
    fun linkByPairingCodeStatusFollowsFinishNeedsLink() {
        val page = StandInWhatsAppWeb.reset()
        page.account().pairingCode("ABCD-EFGH")
        signedUp()
        launchMain().use {
            rule.waitText("Link WhatsApp")
            rule.waitText("Not linked")
            rule.onNodeWithText("Finish when linked").performScrollTo().performClick()
            rule.waitText("WhatsApp is not linked yet.")
            rule.onNodeWithText("Continue without linking").assertExists()
            // Field 0 takes the phone number that the pairing code is requested for.
            rule.type(0, "+49 170 0000001")
            rule.onNodeWithText("Get pairing code").performScrollTo().performClick()
            rule.waitText("ABCD-EFGH")
            assertTrue(page.enterCodeOnPhone("ABCD-EFGH"))
            rule.waitText("Connected")
            // The linked own id is kept in the repo state under "wa_me", which logging out clears
            // again.
            assertEquals(ME, graph.repo.getState("wa_me"))
            rule.onNodeWithText("Finish").performScrollTo().performClick()
            // Onboarded is set asynchronously after Finish, so the flag is polled with a generous
            // limit before the settings screen is expected.
            rule.waitUntil(30_000) { graph.controller.onboarded.value == true }
            rule.waitText("Settings")
        }
    }

    @Test
    fun serviceNotificationFollowsStateWakeLockUnlinkAlertAndDeletedNote() {
        // With linked false the service starts with no account linked; its foreground notification
        // uses id 1.
        val (page, service) = startLogging(linked = false)
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Reads the text line of notification 1 on each call, so every until below compares the
        // note as it currently stands.
        fun status() = nm.getNotification(1)?.extras?.getString(Notification.EXTRA_TEXT)
        until("not linked note") { status() == "WhatsApp is not linked \u2014 new messages are not being logged." }
        page.scanQr(ME)
        until("logging note") { status() == "Logging messages." }

        graph.prefs.setKeepAwake(true)
        until("wake lock") { ShadowPowerManager.getLatestWakeLock()?.isHeld == true }
        graph.prefs.setKeepAwake(false)
        // The release check reads the latest wake lock again and passes once that lock is no
        // longer held.
        until("wake lock released") { ShadowPowerManager.getLatestWakeLock()?.isHeld == false }

        // Unlinked on the phone: an alert until the account is linked again.
        page.unlinkFromPhone()
        // The unlink alert uses id 2, apart from the foreground note, and is recognised by its
        // title.
        until("unlinked alert") { nm.getNotification(2)?.extras?.getString(Notification.EXTRA_TITLE) == "WhatsApp was unlinked" }
        page.scanQr(ME)
        // Both must hold: linking again brings the engine back to Ready and withdraws the alert.
        until("alert gone") { graph.engine.status.value.state == WaState.Ready && nm.getNotification(2) == null }

        // Someone deletes a message for everyone: a note that opens the deleted feed.
        val id = key(ALICE, "D1")
        page.receive(text(ALICE, "D1", "soon gone", ago(1)))
        until("logged") { graph.repo.getMessage(id) != null }
        page.revoke(id)
        // The deleted note is posted with the message key as its tag and id 3, so each deleted
        // message gets a note of its own.
        until("deleted note") { nm.getNotification(id, 3) != null }
        val note = nm.getNotification(id, 3)
        assertTrue(note.extras.getString(Notification.EXTRA_TITLE)!!.endsWith("deleted a message"))
        // Tapping the note sends an intent whose "open" extra is "deleted".
        assertEquals("deleted", shadowOf(note.contentIntent).savedIntent.getStringExtra("open"))
    }

    @Test
    fun appStartedAgainLogsWhileLockedAndShowsItAfterUnlock() {
        val page = StandInWhatsAppWeb.reset()
        page.account().linkedAs(ME, null).chat(ALICE, "Alice")
        signedUp(onboarded = true)
        // The process ends and the launcher starts the app again: a new graph over the vault on disk.
        shadowOf(app).clearStartedServices()
        // Started services were cleared just before this, so nextStartedService below shows only
        // what this onCreate starts.
        app.onCreate()
        launchMain().use {
            rule.waitText("Enter your password to open the log.")
            val started = shadowOf(app).nextStartedService
            assertEquals(WaService::class.java.name, started?.component?.className)
            // Robolectric does not run a started service by itself, so the test builds and creates
            // WaService from the captured intent.
            Robolectric.buildService(WaService::class.java, started).create()
            until("engine ready") { graph.engine.status.value.state == WaState.Ready }
            page.receive(text(ALICE, "L1", "while locked", ago(0)))
            until("logged while locked") { graph.repo.getMessage(key(ALICE, "L1")) != null }
            // The message was logged while the vault stayed locked; the password is only needed to
            // read it.
            assertEquals(VaultState.Locked, graph.vault.state.value)
            rule.type(0, PW)
            // Matching both the text and a click action picks the button, even if other nodes also
            // read "Unlock".
            rule.onNode(hasText("Unlock") and hasClickAction()).performClick()
            rule.waitText("Alice")
            rule.onNodeWithText("Alice").performClick()
            rule.waitText("while locked")
        }
    }

    /**
     * With historyPerChat 2, only the two newest of Alice's messages are stored. A1, A2 and A3 are
     * ago(59), ago(58) and ago(57), so "alice 2" and "alice 3" remain. The status chat is skipped
     * while logStatus is false, yet it counts toward the total of 3 along with Alice and Bob.
     */
    @Test
    fun historySyncLastNPerChatStatusOnlyWhenLoggedWithProgress() {
        val events = recordEvents()
        val (page, _) = startLogging(settings = SettingsPatch(historyPerChat = 2, logStatus = false)) {
            for (i in 1..3L) message(text(ALICE, "A$i", "alice $i", ago(60 - i)))
            message(text(BOB, "B1", "bob 1", ago(90)))
            message(StandInAccount.text(STATUS, ALICE, false, "S1", "my status", ago(30)))
        }
        assertEquals(listOf("alice 2", "alice 3"), logged(ALICE).values.map { it.text })
        assertEquals(listOf("bob 1"), logged(BOB).values.map { it.text })
        // The chat list leaves out the status chat while its logging is off.
        fun chats() = runBlocking { graph.api.chats() }.map { it.id }.toSet()
        assertEquals(setOf(ALICE, BOB), chats())
        val progress = events.filterIsInstance<ServerEvent.SyncProgressChanged>().map { it.sync }
        // Only the first, the second-to-last and the last reports are compared: the pass starts at
        // 0 of 3, reaches 3 of 3 and ends with null.
        assertEquals(listOf(SyncProgress("history", 0, 3), SyncProgress("history", 3, 3), null), listOf(progress.first(), progress[progress.size - 2], progress.last()))

        // With status logging on, the reconcile of the next page load logs the status chat and what came meanwhile.
        runBlocking { graph.api.applySettings(SettingsPatch(logStatus = true)) }
        // B2 is added to the account without being received live, so only the reconcile after the
        // restart can log it.
        page.account().message(text(BOB, "B2", "bob 2", ago(1)))
        // Engine calls such as restart are made on the main thread through onMain.
        onMain { graph.engine.restart() }
        // The reconcile then stores the status message and Bob's second message, two messages for
        // Bob in all.
        until("reconciled") { logged(STATUS).values.map { it.text } == listOf("my status") && logged(BOB).size == 2 }
    }

    @Test
    fun liveEventsAreLoggedSealedWhileLocked() {
        val (page, _) = startLogging {
            chat(ALICE, "Alice").avatar(ALICE, byteArrayOf(-1, -40, -1, -32, 1, 2, 3))
            message(text(ALICE, "M1", "first", ago(50)))
            message(text(ALICE, "O1", "mine", ago(40), fromMe = true))
            message(text(ALICE, "M3", "third", ago(30)))
            message(text(BOB, "B1", "bob", ago(20)))
        }
        // Waits for the avatar to be stored as media before the vault is locked.
        until("avatar") { graph.repo.getChat(ALICE)?.avatarMediaId != null }
        // Everything below arrives while the vault is locked, so it has to be written sealed, with
        // no reader.
        graph.vault.lock()
        val m2 = key(ALICE, "M2")
        page.receive(text(ALICE, "M2", "hello there", ago(1)))
        // The ack targets the own message O1, whose key is built with fromMe true, at level 3.
        page.ack(key(ALICE, "O1", true), 3)
        page.edit(m2, "hello again")
        page.revoke(key(ALICE, "M1"))
        page.deleteForMe(key(ALICE, "M3"))
        page.archive(ALICE, true)
        page.contact(ALICE, "Alice Saved", "ali", false)
        // The reaction goes to M3, already deleted for me, and later shows the sender's newly
        // saved contact name.
        page.react(key(ALICE, "M3"), ALICE, "\u2764")
        page.deleteChat(BOB)
        // Bob's chat deletion is sent last, so its removedAt is taken as the sign that every event
        // before it has been handled.
        until("events logged") { graph.repo.getChat(BOB)?.removedAt != null }
        assertNull(graph.vault.reader)
        // Reading the sealed body as ISO-8859-1 maps each byte to one character, so a plaintext
        // "hello" would show up as text.
        assertFalse(String(graph.repo.getMessage(m2)!!.bodyEnc!!, Charsets.ISO_8859_1).contains("hello"))

        runBlocking { graph.vault.unlock(PW) }
        val msgs = logged(ALICE)
        // After unlock, M2 reads as its edited text, and the text first received is kept as the
        // only earlier version.
        assertEquals("hello again", msgs[m2]!!.text)
        assertNotNull(msgs[m2]!!.editedAt)
        assertEquals(listOf("hello there"), runBlocking { graph.api.edits(m2) }.map { it.text })
        // The sender name follows the contact saved after the message came in.
        assertEquals("Alice Saved", msgs[m2]!!.senderName)
        val m1 = msgs[key(ALICE, "M1")]!!
        // A revoke by the sender keeps the logged text "first" and records who deleted it.
        assertEquals("first" to "sender", m1.text to m1.deletedBy)
        assertNotNull(m1.deletedAt)
        assertEquals(3, msgs[key(ALICE, "O1", true)]!!.ack)
        assertNotNull(msgs[key(ALICE, "M3")]!!.deletedForMeAt)
        assertEquals(listOf("\u2764" to "Alice Saved"), msgs[key(ALICE, "M3")]!!.reactions.map { it.emoji to it.senderName })
        val chats = runBlocking { graph.api.chats() }
        // Bob's deleted chat drops out of the list. Alice's chat remains, archived, with its
        // avatar served from a walm media url.
        assertEquals(listOf(ALICE), chats.map { it.id })
        assertTrue(chats[0].archived)
        assertTrue(chats[0].avatar!!.startsWith("walm://media/"))
    }

    @Test
    fun mediaDownloadedInSlicesStoredSealedWithLimitStatusesAndRetry() {
        // With mediaMaxMb 1 the limit is 1,048,576 bytes. The 600,000-byte image fits and the
        // 1,200,000-byte PDF is TooLarge. The view-once video is marked ViewOnce, and U1 has no
        // media on the page, so it ends Unavailable. The voice note P1 arrives live after the
        // start.
        val image = ByteArray(600_000) { (it % 251).toByte() }
        val huge = ByteArray(1_200_000) { 7 }
        fun media(id: String, type: String, mime: String, t: Long) = StandInAccount.mediaMessage(ALICE, ALICE, false, id, type, mime, null, null, t)
        val (page, _) = startLogging(settings = SettingsPatch(mediaMaxMb = 1)) {
            message(media("I1", "image", "image/jpeg", ago(40))).media(key(ALICE, "I1"), image, "image/jpeg", null)
            message(media("L1", "document", "application/pdf", ago(30))).media(key(ALICE, "L1"), huge, "application/pdf", "big.pdf")
            message(media("V1", "video", "video/mp4", ago(20)).put("isViewOnce", true)).media(key(ALICE, "V1"), image, "video/mp4", null)
            message(media("U1", "image", "image/jpeg", ago(10)))
        }
        val voice = media("P1", "ptt", "audio/ogg", ago(1))
        page.account().message(voice).media(key(ALICE, "P1"), byteArrayOf(1, 2, 3), "audio/ogg", null)
        page.receive(voice)
        fun status(id: String) = logged(ALICE)[key(ALICE, id)]?.media?.status
        until("media settled") { status("I1") == MediaStatus.Downloaded && status("L1") == MediaStatus.TooLarge && status("P1") == MediaStatus.Downloaded }
        assertEquals(MediaStatus.ViewOnce, status("V1"))
        assertEquals(MediaStatus.Unavailable, status("U1"))
        // The downloads went through several mediaSlice calls rather than one request per file.
        assertTrue(page.ops().count { it == "mediaSlice" } >= 4)

        // Stored sealed on disk; the app's media access opens it.
        val mediaId = MediaAccess.idOf(logged(ALICE)[key(ALICE, "I1")]!!.media!!.url!!)!!
        // The message's media url names the media id, and that id's repo row gives the file path
        // under the engine's files.
        val file = graph.engine.files.file(graph.repo.getMedia(mediaId)!!.path).readBytes()
        // The file must not contain the image's first 500 bytes, compared as ISO-8859-1 so that
        // each byte maps to one character.
        assertFalse(String(file, Charsets.ISO_8859_1).contains(String(image, 0, 500, Charsets.ISO_8859_1)))
        val reader = graph.mediaAccess.open(mediaId).reader
        val plain = ByteArray(image.size)
        var at = 0
        // A read may return fewer bytes than asked, so the loop moves at forward by each count
        // until the buffer holds the whole image.
        while (at < plain.size) at += reader.read(at.toLong(), plain, at, plain.size - at)
        assertArrayEquals(image, plain)

        // Retry after raising the limit.
        runBlocking {
            // At 2 MB the limit is 2,097,152 bytes, so the retried 1,200,000-byte PDF now
            // downloads.
            graph.api.applySettings(SettingsPatch(mediaMaxMb = 2))
            graph.api.retryMedia(key(ALICE, "L1"))
        }
        until("retried") { status("L1") == MediaStatus.Downloaded }
    }

    @Test
    fun engineStartsPingsReloadsWithBackOffRestartsAndLogsOut() {
        val events = recordEvents()
        val (page, _) = startLogging { chat(ALICE, "Alice") }
        val engine = graph.engine
        // Start: the page script and its bridge are in the WebView; hello set the viewport, ready synced.
        assertEquals(app.assets.open("wa_page.js").reader().readText(), page.injectedScripts().single())
        // The single injected script must be exactly the wa_page.js asset, and the page must hold
        // exactly one listener, named WalmBridge.
        assertEquals(listOf("WalmBridge"), page.listenerNames())
        assertEquals(960, page.viewportWidth())
        assertTrue(page.ops().contains("listChats"))

        // Watchdog: a page that stops answering is rebuilt after two missed pings (one a minute).
        val docs = page.documents()
        // docs counts the page's documents so far; each rebuild or successful load adds one.
        page.setResponsive(false)
        ShadowLooper.idleMainLooper(80, SECONDS) // ping at 60 s, no answer by 80 s
        ShadowLooper.idleMainLooper(60, SECONDS) // second ping
        page.setResponsive(true)
        ShadowLooper.idleMainLooper(20, SECONDS) // unanswered too: rebuild
        until("rebuilt page ready") { page.documents() == docs + 1 && engine.status.value.state == WaState.Ready }
        // Exactly two pings went out, because the rebuild came before a third.
        assertEquals(2, page.ops().count { it == "ping" })

        // Restart; failed loads put the engine in Error and reload after 5 s, then after a longer wait,
        // which a network coming back cuts short.
        val gen = engine.generation
        // Each load attempt raises generation by one. The restart fails at gen + 1, and the reload
        // 5 s later fails at gen + 2. No reload comes in the next 14 s, and the network callback
        // then reloads at once to gen + 3.
        page.failNextLoads(2)
        onMain { engine.restart() }
        until("error") { engine.status.value.state == WaState.Error }
        assertEquals(gen + 1, engine.generation)
        // At 4 s the first reload has not happened yet; one more second reaches the 5 s back-off.
        ShadowLooper.idleMainLooper(4, SECONDS)
        assertEquals(gen + 1, engine.generation)
        ShadowLooper.idleMainLooper(1, SECONDS)
        until("second error") { engine.generation == gen + 2 && engine.status.value.state == WaState.Error }
        ShadowLooper.idleMainLooper(14, SECONDS)
        assertEquals(gen + 2, engine.generation)
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Every registered network callback is told that a network came up, which cuts the longer
        // wait short.
        cm.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
        until("reloaded ready") { engine.generation == gen + 3 && engine.status.value.state == WaState.Ready }
        // Two documents were added since the watchdog step: the rebuilt page and this successful
        // load. The failed loads added none.
        assertEquals(docs + 2, page.documents())

        // Log out: the page unlinks and shows a QR code; the own ids are forgotten and the session revoked.
        assertEquals(ME, graph.repo.getState("wa_me"))
        onMain { engine.logout() }
        until("logged out") { engine.status.value.state == WaState.Qr }
        // Logout clears the own id that was stored at linking.
        assertNull(graph.repo.getState("wa_me"))
        until("revoked") { events.contains(ServerEvent.SessionRevoked) }
    }
}
