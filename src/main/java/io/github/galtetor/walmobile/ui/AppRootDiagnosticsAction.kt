package io.github.galtetor.walmobile.ui

import androidx.compose.runtime.MutableState

import io.github.galtetor.walmobile.data.AppGraph

/** Diagnostics sheet: mark the report seen and hide it, optionally clearing the local log first. */
internal class AppRootDiagnosticsAction(
    private val state: MutableState<Boolean?>,
    private val graph: AppGraph,
    private val mode: Int,
) : () -> Unit {

    override fun invoke() {
        // Mode 0 hides with null and mode 1 with false. Any other mode deletes the log files
        // first.
        when (mode) {
            0 -> {
                graph.diagnostics.markSeen()
                state.value = null
            }
            1 -> {
                graph.diagnostics.markSeen()
                state.value = false
            }
            else -> {
                // listFiles() gives null for a missing or unreadable dir; then nothing is deleted,
                // yet the report is still marked seen.
                graph.diagnostics.dir.listFiles()?.forEach { it.delete() }; graph.diagnostics.markSeen(); state.value = null
            }
        }
    }
}
