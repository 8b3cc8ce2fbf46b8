package io.github.galtetor.walmobile.media;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;

import kotlin.Result;
import kotlin.Unit;

public final class VoiceRecorder {

    public final Context context;

    public MediaRecorder recorder;
    public File file;
    public long startedAt;

    public VoiceRecorder(Context context) {
        this.context = context;
    }

    public File stop() {
        var recorder = this.recorder;
        if (recorder == null) return null;

        var file = this.file;
        // The fields are cleared before stopping, so a second call returns null even if stop
        // throws.
        this.recorder = null;
        this.file = null;

        boolean failure;
        Object result;
        try {
            recorder.stop();
            result = Unit.INSTANCE;
        } catch (Throwable th) {
            result = new Result.Failure(th);
        }
        failure = result instanceof Result.Failure;

        // The recorder is released even when stop failed.
        recorder.release();

        // A failed stop, a missing file, a run shorter than 1000 ms or an empty file is deleted
        // and yields null; stopping after 800 ms returns null.
        if (failure || file == null || System.currentTimeMillis() - startedAt < 1000L || file.length() == 0L) {
            if (file != null) file.delete();
            return null;
        }

        return file;
    }
}
