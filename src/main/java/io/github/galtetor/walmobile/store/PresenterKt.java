/*
 * Shared presentation data for stored messages and chats. It holds display labels per message
 * type, the set of type names counted as media, a lenient JSON setup for reading stored metadata,
 * and two decoders that turn stored name strings back into ChatKind and MessageType. Both decoders
 * wrap the name in quotes and decode it with WaJson as a JSON string, so stored values must match
 * the enums' serial names. Neither decoder throws: any failure yields a fixed default.
 */
package io.github.galtetor.walmobile.store;

import io.github.galtetor.walmobile.core.ChatKind;
import io.github.galtetor.walmobile.core.MessageType;
import io.github.galtetor.walmobile.core.ModelsKt;

import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonKt;

public abstract class PresenterKt {
    /**
     * Types not listed have no entry, so Map.get returns null for them.
     */
    public static final Map MEDIA_LABEL = MapsKt.mapOf(
            new Pair(MessageType.Image, "\uD83D\uDCF7 Photo"),
            new Pair(MessageType.Video, "\uD83C\uDFA5 Video"),
            new Pair(MessageType.Gif, "GIF"),
            new Pair(MessageType.Audio, "\uD83C\uDFB5 Audio"),
            new Pair(MessageType.Ptt, "\uD83C\uDFA4 Voice message"),
            new Pair(MessageType.Document, "\uD83D\uDCC4 Document"),
            new Pair(MessageType.Sticker, "Sticker"),
            new Pair(MessageType.Location, "\uD83D\uDCCD Location"),
            new Pair(MessageType.LiveLocation, "\uD83D\uDCCD Live location"),
            new Pair(MessageType.Vcard, "\uD83D\uDC64 Contact"),
            new Pair(MessageType.MultiVcard, "\uD83D\uDC65 Contacts"),
            new Pair(MessageType.Poll, "\uD83D\uDCCA Poll"),
            new Pair(MessageType.CallLog, "\uD83D\uDCDE Call"),
            new Pair(MessageType.ViewOnce, "View-once media"),
            new Pair(MessageType.Revoked, "Deleted message"),
            new Pair(MessageType.Ciphertext, "Waiting for this message")
    );

    /**
     * Lowercase type-name strings rather than MessageType keys, so membership is tested against
     * stored text.
     */
    public static final Set MEDIA_TYPES = ArraysKt.toSet(new String[]{"image", "video", "gif", "audio", "ptt", "document", "sticker", "view_once"});

    /**
     * Starts from every WaJson setting and changes only input coercion.
     */
    public static final Json metaJson = JsonKt.Json(
            ModelsKt.WaJson,
            builder -> {
                // A stored value the app no longer knows (an enum name) falls back to its default.
                builder.setCoerceInputValues(true);
                return Unit.INSTANCE;
            }
    );

    // Unknown or malformed kinds fall back to ChatKind.User.
    public static final ChatKind chatKindOf(String name) {
        Object result;
        try {
            Json json = ModelsKt.WaJson;
            KSerializer serializer = ChatKind.Companion.serializer();
            // A name holding a quote or backslash forms invalid JSON and falls back like an
            // unknown name. A null name becomes the text null through string concatenation.
            result = (ChatKind) json.decodeFromString(serializer, "\"" + name + "\"");
        } catch (Throwable e) {
            result = new Result.Failure(e);
        }
        // Failure appears only when decoding threw. A successful decode is already a ChatKind.
        if (result instanceof Result.Failure) {
            result = ChatKind.User;
        }
        return (ChatKind) result;
    }

    // Unknown or malformed types fall back to MessageType.Unknown.
    public static final MessageType messageTypeOf(String name) {
        Object result;
        try {
            Json json = ModelsKt.WaJson;
            KSerializer serializer = MessageType.Companion.serializer();
            // Quoting works as in chatKindOf. Invalid JSON from a quote or backslash in the name
            // ends in the catch.
            result = (MessageType) json.decodeFromString(serializer, "\"" + name + "\"");
        } catch (Throwable e) {
            result = new Result.Failure(e);
        }
        if (result instanceof Result.Failure) {
            result = MessageType.Unknown;
        }
        return (MessageType) result;
    }
}
