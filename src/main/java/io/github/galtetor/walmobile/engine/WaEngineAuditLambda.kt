package io.github.galtetor.walmobile.engine

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body behind [WaEngine.audit]: stores [event] with at most 80
 * characters of [detail]; any failure is ignored.
 */
internal fun auditLambda(engine: WaEngine, event: String, detail: String?): suspend CoroutineScope.() -> Unit = {
  runCatching { engine.repo.audit(event, detail?.take(80)) }
}
