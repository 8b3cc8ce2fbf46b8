package io.github.galtetor.walmobile.ui

import android.webkit.WebView
import androidx.annotation.MainThread
import io.github.galtetor.walmobile.core.WaStatus
import io.github.galtetor.walmobile.engine.WaEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * What the screens may do with the engine to link WhatsApp: a pairing code for a phone number, a
 * fresh QR code, and the WA Web page lent to a screen (the link screen's QR view, the WA Web tab).
 */
class EngineLink(private val engine: WaEngine) {

    /** The engine's state, as the status pill shows it. */
    val status: StateFlow<WaStatus> get() = engine.status

    /** True while a screen shows the page. */
    val borrowed: StateFlow<Boolean> get() = engine.borrowed

    /** Starts the engine when it is not running yet (the first start after sign-up or unlock). */
    suspend fun start() = withContext(Dispatchers.Main) { engine.start() }

    /** The code to type in WhatsApp (Linked devices, "Link with phone number instead"). */
    suspend fun pairingCode(phone: String): String = engine.requestPairingCode(phone)

    /** Asks the page for a new QR code. */
    suspend fun refreshQr() = engine.refreshQr()

    /** Lends the page to a screen; null while there is no page. */
    @MainThread
    fun borrow(): WebView? = engine.borrow()

    /** Takes the page back from the screen that showed it. */
    @MainThread
    fun giveBack() = engine.giveBack()
}
