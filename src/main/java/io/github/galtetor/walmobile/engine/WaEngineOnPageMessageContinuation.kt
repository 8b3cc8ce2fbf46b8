package io.github.galtetor.walmobile.engine

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

import kotlinx.serialization.json.JsonObject

internal class WaEngineOnPageMessageContinuation(
    private val engine: WaEngine,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0
    /**
     * Keeps the message across a suspension point for the resumed onPageMessage call.
     */
    var message: JsonObject? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit marks this as a resume of the frame.
        this.label = label or Int.MIN_VALUE
        return engine.onPageMessage(0, null, this)
    }
}
