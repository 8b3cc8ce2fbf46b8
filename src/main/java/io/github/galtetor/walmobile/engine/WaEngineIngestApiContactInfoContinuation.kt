package io.github.galtetor.walmobile.engine

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class WaEngineIngestApiContactInfoContinuation(
    private val ingestApi: WaEngineIngestApi,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit marks this as a resume, so contactInfo reuses this frame.
        this.label = label or Int.MIN_VALUE
        return ingestApi.contactInfo(null, this)
    }
}
