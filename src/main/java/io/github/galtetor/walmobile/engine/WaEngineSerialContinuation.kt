package io.github.galtetor.walmobile.engine

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

import kotlinx.coroutines.CompletableDeferred

internal class WaEngineSerialContinuation(private val engine: WaEngine, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0
    /**
     * Holds the deferred across suspension for the resumed serial call.
     */
    var deferred: CompletableDeferred<Any?>? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit marks this as a resume of the frame.
        this.label = label or Int.MIN_VALUE
        return engine.serial<Any?>(null, this)
    }
}
