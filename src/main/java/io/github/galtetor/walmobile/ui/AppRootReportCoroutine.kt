package io.github.galtetor.walmobile.ui

import androidx.compose.runtime.MutableState

import io.github.galtetor.walmobile.data.AppGraph

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Startup loads: the pending diagnostics report, or whether the vault holds stored data. */
internal class AppRootReportCoroutine(
    private val graph: AppGraph,
    private val report: MutableState<Any?>,
    private val ordinal: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Ordinal 0 reads the pending report on Dispatchers.IO. Any other ordinal loads the
        // vault, which moves it out of Loading, and stores true once that is done.
        when (ordinal) {
            0 -> report.value = withContext(Dispatchers.IO) { graph.diagnostics.pendingReport() }
            else -> report.value = graph.vault.let { it.load(); true }
        }
    }
}
