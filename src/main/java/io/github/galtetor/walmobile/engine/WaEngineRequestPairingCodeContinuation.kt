package io.github.galtetor.walmobile.engine

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class WaEngineRequestPairingCodeContinuation(
    private val engine: WaEngine,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit marks this as a resume, so requestPairingCode reuses this frame.
        this.label = label or Int.MIN_VALUE
        return engine.requestPairingCode(null, this)
    }
}
