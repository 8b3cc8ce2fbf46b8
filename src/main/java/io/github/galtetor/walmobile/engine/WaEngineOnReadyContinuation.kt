package io.github.galtetor.walmobile.engine

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

import kotlinx.serialization.json.JsonObject

internal class WaEngineOnReadyContinuation(
    private val engine: WaEngine,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0
    /**
     * These fields hold onReady's locals across suspension points so it can continue from where it
     * stopped.
     */
    var json: JsonObject? = null
    var name: String? = null
    var generation: Int = 0
    var page: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit marks this as a resume of the frame.
        this.label = label or Int.MIN_VALUE
        return engine.onReady(0, null, this)
    }
}
