/*
 * Runs at process start: wraps the previous default uncaught-exception handler in a CrashHandler,
 * starts one thread that collects ANRs and one that empties the cached "open" directory, then
 * builds the shared AppGraph.
 */
package io.github.galtetor.walmobile;

import android.app.Application;

import io.github.galtetor.walmobile.data.AppGraph;
import io.github.galtetor.walmobile.data.CrashHandler;
import io.github.galtetor.walmobile.data.Diagnostics;

public final class WaLoggerApp extends Application {
    public AppGraph graph;

    @Override
    public final void onCreate() {
        super.onCreate();
        Diagnostics diagnostics = new Diagnostics(this);
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(diagnostics, defaultHandler));
        new Thread(new WaLoggerTask(diagnostics, (byte) 2)).start();
        new Thread(new WaLoggerTask(this, (byte) 0)).start();
        this.graph = new AppGraph(this, diagnostics);
    }
}
