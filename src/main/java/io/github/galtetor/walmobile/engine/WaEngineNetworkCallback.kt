package io.github.galtetor.walmobile.engine

import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// ---- network recovery -------------------------------------------------------------

/** Kicks the engine on the main dispatcher whenever a network becomes available. */
internal class WaEngineNetworkCallback(private val engine: WaEngine) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // This fires once for every network that comes up, so reconnect() may run several times;
        // the work is moved onto the main dispatcher.
        engine.scope.launch(Dispatchers.Main) { engine.reconnect() }
    }
}
