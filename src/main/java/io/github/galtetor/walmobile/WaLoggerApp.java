package io.github.galtetor.walmobile;

import android.app.Application;

import androidx.emoji2.text.EmojiProcessor;

import io.github.galtetor.walmobile.data.AppGraph;
import io.github.galtetor.walmobile.data.Diagnostics$$ExternalSyntheticLambda8;

public final class WaLoggerApp extends Application {
    public AppGraph graph;

    @Override
    public final void onCreate() {
        super.onCreate();
        EmojiProcessor processor = new EmojiProcessor(this);
        // The previous handler is captured before replacing it so it can be passed to the new one.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Diagnostics$$ExternalSyntheticLambda8(processor, defaultHandler));
        // Both tasks run on their own threads to keep this work off the main thread: kind 2
        // collects ANRs and kind 0 clears the cache folder.
        new Thread(new WaLoggerTask(processor, (byte) 2)).start();
        new Thread(new WaLoggerTask(this, (byte) 0)).start();
        this.graph = new AppGraph(this, processor);
    }
}
