package io.github.galtetor.walmobile.engine

import kotlinx.serialization.json.JsonObject

class WaEngineBridgeHandler(private val engine: WaEngine) {

  /** Hands a page message of generation [gen] to the engine. */
  suspend fun handle(gen: Int, message: JsonObject) {
    // Suspends until onPageMessage returns; its exceptions reach the caller uncaught.
    engine.onPageMessage(gen, message)
  }
}
