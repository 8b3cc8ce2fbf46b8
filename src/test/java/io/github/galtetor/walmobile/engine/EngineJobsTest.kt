package io.github.galtetor.walmobile.engine

import android.net.ConnectivityManager
import io.github.galtetor.walmobile.app
import io.github.galtetor.walmobile.core.ServerEvent
import io.github.galtetor.walmobile.core.WaState
import io.github.galtetor.walmobile.graph
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork

/** Jobs J7-J12 (shared/JOBS.md): the app's engine and service against the stand-in WhatsApp Web page. */
@RunWith(RobolectricTestRunner::class)
class EngineJobsTest {

    @Test
    fun j09_engineStartsPingsReloadsWithBackOffRestartsAndLogsOut() {
        val events = recordEvents()
        val (page, _) = startLogging { chat(ALICE, "Alice") }
        val engine = graph.engine
        // Start: the page script and its bridge are in the WebView; hello set the viewport, ready synced.
        assertEquals(app.assets.open("wa_page.js").reader().readText(), page.injectedScripts().single())
        assertEquals(listOf("WalmBridge"), page.listenerNames())
        assertEquals(960, page.viewportWidth())
        assertTrue(page.ops().contains("listChats"))

        // Watchdog: a page that stops answering is rebuilt after two missed pings (one a minute).
        val docs = page.documents()
        page.setResponsive(false)
        repeat(2) {
            ShadowLooper.idleMainLooper(60, SECONDS)
            ShadowLooper.idleMainLooper(20, SECONDS)
        }
        page.setResponsive(true)
        until("rebuilt page ready") { page.documents() == docs + 1 && engine.status.value.state == WaState.Ready }
        assertEquals(2, page.ops().count { it == "ping" })

        // Restart; failed loads put the engine in Error and reload after 5 s, then after a longer wait,
        // which a network coming back cuts short.
        val gen = engine.generation
        page.failNextLoads(2)
        onMain { engine.restart() }
        until("error") { engine.status.value.state == WaState.Error }
        assertEquals(gen + 1, engine.generation)
        ShadowLooper.idleMainLooper(4, SECONDS)
        assertEquals(gen + 1, engine.generation)
        ShadowLooper.idleMainLooper(1, SECONDS)
        until("second error") { engine.generation == gen + 2 && engine.status.value.state == WaState.Error }
        ShadowLooper.idleMainLooper(14, SECONDS)
        assertEquals(gen + 2, engine.generation)
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        cm.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
        until("reloaded ready") { engine.generation == gen + 3 && engine.status.value.state == WaState.Ready }
        assertEquals(docs + 2, page.documents())

        // Log out: the page unlinks and shows a QR code; the own ids are forgotten and the session revoked.
        assertEquals(ME, graph.repo.getState("wa_me"))
        onMain { engine.logout() }
        until("logged out") { engine.status.value.state == WaState.Qr }
        assertNull(graph.repo.getState("wa_me"))
        until("revoked") { events.contains(ServerEvent.SessionRevoked) }
    }
}
