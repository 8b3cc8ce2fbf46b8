package io.github.galtetor.walmobile.media;

import io.github.galtetor.walmobile.core.ApiException;
import io.github.galtetor.walmobile.core.crypto.Crypto;
import io.github.galtetor.walmobile.core.crypto.MediaCrypto;
import io.github.galtetor.walmobile.core.crypto.UtilsKt;
import io.github.galtetor.walmobile.engine.FileStore;
import io.github.galtetor.walmobile.security.Vault;

import java.nio.charset.StandardCharsets;

import kotlin.collections.ArraysKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class MediaAccess {

    /**
     * Up to 18 digits always fits a long: 999,999,999,999,999,999 is below
     * 9,223,372,036,854,775,807.
     */
    public static final Regex RE = new Regex("^walm://media/(\\d{1,18})$");

    public final FileStore files;
    public final Vault vault;

    public MediaAccess(FileStore files, Vault vault) {
        this.files = files;
        this.vault = vault;
    }

    /**
     * Returns null for a null URI or one that does not match RE. Otherwise it returns the parsed
     * id.
     */
    public static Long idOf(String uri) {
        if (uri == null) return null;

        var matcher = RE.matchEntire(uri);
        if (matcher == null) return null;

        var m = matcher.getGroupValues().get(1);
        if (m != null) return StringsKt.toLongOrNull(m);

        return null;
    }

    public OpenedMedia open(long id) throws ApiException {
        // The key source is fetched once and shared by the stream reader and the field decryption
        // below.
        var dek = vault.reader();
        var media = this.files.repo.getMedia(id);
        // An unknown id fails as not-found before any file is touched.
        if (media == null) throw ApiException.notFound("Media");

        var str = media.path;
        var file = files.file(str);
        // The reader gets a lambda, so keys are looked up by id only when it asks for them.
        var reader = new MediaCrypto.Reader(file, keyId -> dek.key(keyId));

        // Mime type; the first 5 bytes are the header that goes into the AAD
        byte[] mimePlain = null;
        var mimeBytes = media.mimeEnc;
        if (mimeBytes != null) {
            // Any failure here leaves mimePlain null, so a bad or missing key never stops the
            // media from opening.
            try {
                var key = dek.key(UtilsKt.fieldKeyId(mimeBytes));
                UtilsKt.fieldKeyId(mimeBytes);
                // The ciphertext starts after the header: a 30-byte field gives 5 header bytes and
                // 25 bytes passed to openGcm.
                var header = ArraysKt.copyOfRange(mimeBytes, 0, 5);
                mimePlain = Crypto.openGcm(
                        key,
                        ArraysKt.copyOfRange(mimeBytes, 5, mimeBytes.length),
                        UtilsKt.fieldAad("media", "mime", str, header)
                );
            } catch (Exception ignored) {
            }
        }
        // Mime is null when the field is absent or could not be decrypted.
        String mime = mimePlain != null ? new String(mimePlain, StandardCharsets.UTF_8) : null;

        // The filename is decrypted and decoded, but not passed on
        byte[] filenamePlain = null;
        var filenameBytes = media.filenameEnc;
        if (filenameBytes != null) {
            try {
                var key = dek.key(UtilsKt.fieldKeyId(filenameBytes));
                UtilsKt.fieldKeyId(filenameBytes);
                var header = ArraysKt.copyOfRange(filenameBytes, 0, 5);
                filenamePlain = Crypto.openGcm(
                        key,
                        ArraysKt.copyOfRange(filenameBytes, 5, filenameBytes.length),
                        UtilsKt.fieldAad("media", "filename", str, header)
                );
            } catch (Exception ignored) {
            }
        }
        if (filenamePlain != null) {
            new String(filenamePlain, StandardCharsets.UTF_8);
        }

        return new OpenedMedia(reader, mime);
    }
}
