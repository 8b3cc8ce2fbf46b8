// Stand-in for the microphone: a Robolectric shadow of MediaRecorder. There is no audio device here, so
// stop() writes what the stand-in microphone "heard" to the output file: the bytes a run put in `sound`,
// or, by default, one kilobyte of silence (zero bytes) for every second that the recording ran.
package io.github.galtetor.walmobile.stubs;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    /** What the microphone hears next; null means silence. */
    public static byte[] sound;

    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        // Stopping within a second still writes one kilobyte, where real MediaRecorder.stop()
        // throws a RuntimeException when no valid data arrived.
        long seconds = Math.max(1, (System.currentTimeMillis() - startedAt) / 1000);
        byte[] bytes = sound != null ? sound : new byte[(int) (1024 * seconds)];
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
