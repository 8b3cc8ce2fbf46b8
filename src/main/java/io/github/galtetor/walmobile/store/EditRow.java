/*
 * Holds one captured edit: the encrypted body bytes and the time of capture.
 */
package io.github.galtetor.walmobile.store;

public final class EditRow {
    public final byte[] bodyEnc;
    public final long capturedAt;

    public EditRow(String messageId, byte[] bodyEnc, long capturedAt) {
        this.bodyEnc = bodyEnc;
        this.capturedAt = capturedAt;
    }
}
