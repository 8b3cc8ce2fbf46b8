/*
 * Writes each uncaught exception to the crash log, then hands it to the handler given at
 * construction. A failure while writing is swallowed, so the handler still runs.
 */
package io.github.galtetor.walmobile.data;

/** Mirrors uncaught exceptions into the crash log before the previously installed handler, if any, runs. */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Diagnostics diagnostics;
    private final Thread.UncaughtExceptionHandler handler;

    public CrashHandler(Diagnostics diagnostics, Thread.UncaughtExceptionHandler handler) {
        this.diagnostics = diagnostics;
        this.handler = handler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Logging is best-effort: any Throwable from formatting or writing is dropped.
        try {
            diagnostics.write("crash", "Crash on thread \"" + thread.getName() + "\"\n\n" + UtilsKt.describe(throwable));
        } catch (Throwable ignored) {

        }
        // With a null handler nothing runs after the log entry.
        if (handler != null) handler.uncaughtException(thread, throwable);
    }
}
