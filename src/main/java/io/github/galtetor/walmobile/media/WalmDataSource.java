package io.github.galtetor.walmobile.media;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.DataSpec;

/** `walm://media/{id}` → the on-device encrypted blob, decrypted on the fly. */
public final class WalmDataSource extends BaseDataSource {

    public final MediaAccess access;
    public OpenedMedia opened;
    public Uri uri;
    public long position;
    public long remaining;
    public boolean started;

    public WalmDataSource(MediaAccess access) {
        // Passing false marks the source as not a network source.
        super(false);
        this.access = access;
    }

    @Override
    public Uri getUri() {
        return this.uri;
    }

    @Override
    public long open(DataSpec dataSpec) throws DataSourceException {
        this.uri = dataSpec.uri;
        transferInitializing(dataSpec);

        var str = this.uri.toString();
        long id;
        // A URI that does not match the media pattern fails as file-not-found.
        var idOf = this.access.idOf(str);
        if (idOf == null)
            throw new DataSourceException(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
        else
            id = idOf;

        OpenedMedia newReader;
        try {
            // Lookup and key errors from MediaAccess are all reported as file-not-found.
            newReader = this.access.open(id);
        } catch (Exception e) {
            throw new DataSourceException(e, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
        }

        this.opened = newReader;

        var size = newReader.reader.getSize();
        var position = dataSpec.position;
        this.position = position;
        // A position equal to size is allowed; remaining is then 0 and the first read reports end
        // of input.
        if (position > size) throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);

        var length = dataSpec.length;
        // Example: size 1000 and position 400 leave 600 available. An unset length gives remaining
        // 600, and a length of 100 gives 100.
        var available = size - position;
        long min;
        if (length != C.LENGTH_UNSET) min = Math.min(length, available);
        else min = available;
        this.remaining = min;
        // Marks that transferStarted ran, so close knows to call transferEnded.
        this.started = true;

        transferStarted(dataSpec);
        return this.remaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws DataSourceException {
        // Throws NullPointerException for a null buffer.
        buffer.getClass();
        if (length == 0) return 0;

        var remaining = this.remaining;
        if (remaining == 0) return C.RESULT_END_OF_INPUT;

        OpenedMedia reader = this.opened;
        if (reader == null) return C.RESULT_END_OF_INPUT;

        int t;
        try {
            // The request is capped at remaining, so the int cast cannot overflow: the minimum is
            // never above length.
            t = reader.reader.read(this.position, buffer, offset, (int) Math.min((long) length, remaining));
        } catch (Exception e) {
            throw new DataSourceException(e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        }

        // A negative count from the reader is treated as end of input, and the counters stay
        // unchanged.
        if (t < 0) return C.RESULT_END_OF_INPUT;

        this.position += t;
        this.remaining -= t;
        bytesTransferred(t);
        return t;
    }

    @Override
    public void close() {
        // Errors while closing the reader are dropped so the fields are still cleared.
        try {
            OpenedMedia reader = this.opened;
            if (reader != null) reader.reader.close();
        } catch (Throwable ignored) {
        }

        this.opened = null;
        this.uri = null;
        // transferEnded runs only once per successful open, even if close is called again.
        if (this.started) {
            this.started = false;
            transferEnded();
        }
    }
}
