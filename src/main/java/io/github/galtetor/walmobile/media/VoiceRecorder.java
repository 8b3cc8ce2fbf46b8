/*
 * Records mono microphone audio into a temporary OGG/Opus file in the cache directory. start opens
 * the recorder and stores it, its file and the start time in fields. stop reads and clears those
 * fields, then returns the file or deletes it.
 */
package io.github.galtetor.walmobile.media;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.File;
import java.io.IOException;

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

    /**
     * Starts recording from the microphone into a new OGG/Opus file in the cache; {@link #stop}
     * ends it. A recorder that fails to start is released, its file deleted, and the error thrown.
     */
    public void start() throws IOException {
        var file = File.createTempFile("voice-", ".ogg", context.getCacheDir());
        // From API level 31 the recorder is built with the context; older levels use the
        // no-argument constructor.
        var recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(context) : new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.OGG);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
            // Mono at 48000 Hz and 32000 bits per second.
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(48000);
            recorder.setAudioEncodingBitRate(32000);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            file.delete();
            throw e;
        }
        // The fields are set only after start succeeds, so a failed start leaves them as they
        // were.
        this.recorder = recorder;
        this.file = file;
        this.startedAt = System.currentTimeMillis();
    }

    public File stop() {
        var recorder = this.recorder;
        // Returns null when nothing is recording, including a second stop.
        if (recorder == null) return null;

        var file = this.file;
        // The fields are cleared before stopping, so any later stop returns null.
        this.recorder = null;
        this.file = null;

        boolean failure;
        Object result;
        // A failing stop is caught as a Result.Failure so that release below still runs.
        try {
            recorder.stop();
            result = Unit.INSTANCE;
        } catch (Throwable th) {
            result = new Result.Failure(th);
        }
        failure = result instanceof Result.Failure;

        recorder.release();

        // The file is deleted and null returned if stop failed, if under 1000 ms passed since
        // start, or if it is empty. For example, a 700 ms recording is discarded.
        if (failure || file == null || System.currentTimeMillis() - startedAt < 1000L || file.length() == 0L) {
            if (file != null) file.delete();
            return null;
        }

        return file;
    }
}
