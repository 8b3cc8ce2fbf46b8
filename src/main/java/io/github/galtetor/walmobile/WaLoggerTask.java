/*
 * One Runnable type serves several background jobs, picked by kind: 0 deletes the cache "open"
 * directory tree, 1 invalidates a PlayerView, and any other value makes Diagnostics collect ANRs.
 * The target must be the object that kind expects (WaLoggerApp, PlayerView or Diagnostics),
 * because run casts it without checking.
 */
package io.github.galtetor.walmobile;

import androidx.media3.ui.PlayerView;

import io.github.galtetor.walmobile.data.Diagnostics;

import java.io.File;
import java.util.Iterator;

import kotlin.io.FilesKt;

public final class WaLoggerTask implements Runnable {
    public final byte kind;
    public final Object target;

    public WaLoggerTask(Object target, byte kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        byte kind = this.kind;
        Object target = this.target;
        switch(kind) {
            case 0:
                // Clear the cached "open" directory; the result is not used
                File openDir = new File(((WaLoggerApp)target).getCacheDir(), "open");
                // Children before their folder, so each folder is empty when its turn comes.
                Iterator<File> iterator = FilesKt.walkBottomUp(openDir).iterator();
                boolean allDeleted = true;
                while(iterator.hasNext()) {
                    File file = iterator.next();
                    // A failed delete counts only while the file still exists, so a file removed
                    // meanwhile does not clear the flag.
                    if(!file.delete() && file.exists()) {
                        allDeleted = false;
                    }
                }
                return;
            case 1:
                ((PlayerView)target).invalidate();
                return;
            default:
                Diagnostics diagnostics = (Diagnostics)target;
                // Any Throwable here is swallowed, so this thread ends quietly and never reaches
                // the app's uncaught-exception handler.
                try {
                    diagnostics.collectAnrs();
                }
                catch(Throwable ignored) {
                }
        }
    }
}
