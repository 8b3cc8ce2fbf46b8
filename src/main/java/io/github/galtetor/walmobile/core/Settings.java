/*
 * Holds five immutable settings, compared, hashed and printed by all five fields. The
 * five-argument constructor stores values as given. The mask constructor, which the serializer
 * calls, substitutes defaults (true, true, 100, 200, false) for fields absent from decoded input.
 * Either static serializer() or Companion yields the same serializer.
 */
package io.github.galtetor.walmobile.core;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;

/**
 * Tunable settings.
 */
@Serializable
public final class Settings {

    public final boolean logStatus;

    public final boolean downloadHistoryMedia;

    /**
     * Defaults to 100 only through the mask constructor; no range is enforced.
     */
    public final int mediaMaxMb;

    /**
     * Defaults to 200 only through the mask constructor; no range is enforced.
     */
    public final int historyPerChat;

    /**
     * Applies no defaults or checks, so every value must be supplied explicitly.
     */
    public Settings(boolean logStatus, boolean downloadHistoryMedia, int mediaMaxMb, int historyPerChat, boolean readReceipts) {
        this.logStatus = logStatus;
        this.downloadHistoryMedia = downloadHistoryMedia;
        this.mediaMaxMb = mediaMaxMb;
        this.historyPerChat = historyPerChat;
        this.readReceipts = readReceipts;
    }

    /** Off by default. */
    public final boolean readReceipts;

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Settings)) return false;
        Settings that = (Settings) o;
        if (this.logStatus != that.logStatus) return false;
        if (this.downloadHistoryMedia != that.downloadHistoryMedia) return false;
        if (this.mediaMaxMb != that.mediaMaxMb) return false;
        if (this.historyPerChat != that.historyPerChat) return false;
        if (this.readReceipts != that.readReceipts) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31, using the same five fields
        // equals compares, so equal objects hash equally.
        int result = Boolean.hashCode(logStatus);
        result = result * 31 + Boolean.hashCode(downloadHistoryMedia);
        result = result * 31 + Integer.hashCode(mediaMaxMb);
        result = result * 31 + Integer.hashCode(historyPerChat);
        result = result * 31 + Boolean.hashCode(readReceipts);
        return result;
    }

    @Override
    public final String toString() {
        return (
            "Settings(" +
            "logStatus=" + logStatus + ", " +
            "downloadHistoryMedia=" + downloadHistoryMedia + ", " +
            "mediaMaxMb=" + mediaMaxMb + ", " +
            "historyPerChat=" + historyPerChat + ", " +
            "readReceipts=" + readReceipts + ")"
        );
    }

    public static final Settings$Companion Companion = new Settings$Companion();

    /** Used by the serializer; fields whose bit in {@code $seen} is clear take their defaults. */
    public Settings(int $seen, boolean logStatus, boolean downloadHistoryMedia, int mediaMaxMb, int historyPerChat, boolean readReceipts) {
        // Bits match the serializer's mask, with 1 for logStatus through 16 for readReceipts. For
        // example, $seen of 0 yields (true, true, 100, 200, false), while $seen of 31 keeps every
        // argument.
        if (($seen & 1) == 0) {
            this.logStatus = true;
        } else {
            this.logStatus = logStatus;
        }
        if (($seen & 2) == 0) {
            this.downloadHistoryMedia = true;
        } else {
            this.downloadHistoryMedia = downloadHistoryMedia;
        }
        if (($seen & 4) == 0) {
            this.mediaMaxMb = 100;
        } else {
            this.mediaMaxMb = mediaMaxMb;
        }
        if (($seen & 8) == 0) {
            this.historyPerChat = 200;
        } else {
            this.historyPerChat = historyPerChat;
        }
        if (($seen & 16) == 0) {
            this.readReceipts = false;
        } else {
            this.readReceipts = readReceipts;
        }
    }

    /** The serializer, as Kotlin callers ask for it ({@code Settings.serializer()}). */
    @SuppressWarnings("unchecked")
    public static KSerializer<Settings> serializer() {
        // Returns the same instance as Companion.serializer().
        return (KSerializer<Settings>) Settings$$serializer.INSTANCE;
    }
}
