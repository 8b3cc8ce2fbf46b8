package io.github.galtetor.walmobile.data

/**
 * A throwable as text for a report: class, message and stack, then each cause in turn
 * ("Caused by: ..."), with suppressed exceptions.
 */
fun describe(t: Throwable): String = t.stackTraceToString().trimEnd()
