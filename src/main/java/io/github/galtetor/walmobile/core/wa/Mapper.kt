/*
 * Converts one untyped message object, held as a JsonObject, into a MappedMessage with chat,
 * sender, type, body, optional metadata, media facts and a skip flag. mapMessage resolves the
 * message key and chat JID first, because whether the chat is a group or broadcast decides where
 * the sender comes from. It then fills each metadata block only for the raw type strings that
 * carry it. The extractors str, num, jid, truthy and jsString apply JavaScript-like coercion, so
 * absent, null, empty or mistyped fields become null or a default instead of throwing. Top-level
 * sets and regexes classify type strings for both mapMessage and mapType.
 */
package io.github.galtetor.walmobile.core.wa

import io.github.galtetor.walmobile.core.CallLogInfo
import io.github.galtetor.walmobile.core.ChatKind
import io.github.galtetor.walmobile.core.LocationInfo
import io.github.galtetor.walmobile.core.MessageType
import io.github.galtetor.walmobile.core.PollInfo
import io.github.galtetor.walmobile.core.PollOption
import io.github.galtetor.walmobile.core.VcardInfo
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlin.math.abs
import kotlin.math.roundToLong

// Turns a raw WhatsApp Web message JSON object into a MappedMessage. The source object is
// untyped, so we operate on a JsonObject and apply JS-style coercions and defaults.

/** Maps a raw message object to a [MappedMessage]. */
fun mapMessage(obj: JsonObject): MappedMessage {
    // Falling back to an empty object lets later lookups such as idObj["fromMe"] simply yield null
    // when "id" is missing or is a plain string.
    val idObj = obj["id"] as? JsonObject ?: JsonObject(emptyMap())
    // When msgKey cannot produce a key, id becomes empty, which later forces skip to true.
    val stableId = msgKey(obj["id"])
    val id = stableId ?: ""
    // A JSON null type counts as absent; any other non-string value is stringified, so a number 5
    // becomes "5" and maps to Unknown.
    val typeStr = obj["type"]?.takeIf { it !is JsonNull }?.let { jsString(it) } ?: "unknown"
    val fromMe = truthy(idObj["fromMe"])

    // The chat is the key's remote JID, otherwise the peer: "to" for own messages and "from" for
    // received ones.
    val chatJid = jid(idObj["remote"])
        ?: jid(if (fromMe) obj["to"] else obj["from"])
        ?: "unknown@c.us"
    // In group, status and broadcast chats the chat JID is not the sender, so the author must come
    // from author, participant or from.
    val isMultiParty = chatJid.endsWith("@g.us") || chatJid == "status@broadcast" || chatJid.endsWith("@broadcast")

    // Own messages get no sender id, and in one-to-one chats the sender falls back to the chat
    // JID.
    val authorJid = when {
        fromMe -> null
        isMultiParty ->
            jid(obj["author"]) ?: jid(idObj["participant"]) ?: jid(obj["from"])
        else -> jid(obj["from"]) ?: chatJid
    }

    val type = mapType(obj, typeStr)
    // A message counts as view-once from either an explicit true flag or a type string containing
    // "view_once".
    val isViewOnce = (obj["isViewOnce"] as? JsonPrimitive)?.booleanOrNull == true || VIEW_ONCE.containsMatchIn(typeStr)

    // Only a non-empty directPath string counts as a media reference, and it is required later for
    // downloadable.
    val hasMediaRef = str(obj["directPath"]) != null
    val isMediaType = MEDIA_TYPES.contains(typeStr)

    var bodyText: String? = null
    var mediaBase64: String? = null

    if (isMediaType) {
        bodyText = str(obj["caption"])
        // For media types the visible text is the caption, and the raw body is only a candidate
        // for inline data: it must pass the base64 heuristic, be at most 98304 chars and not be
        // view-once.
        val body = str(obj["body"])
        // Only small inline blobs are kept.
        if (body != null && looksLikeBase64Blob(body) && body.length <= 98304 && !isViewOnce) {
            mediaBase64 = body
        }
    } else {
        // These types keep their content in dedicated fields or have no user text, so their body
        // stays null; any other body is kept unless it looks like a base64 blob.
        bodyText = when {
            typeStr == "poll_creation" -> str(obj["pollName"])
            typeStr == "vcard" || typeStr == "multi_vcard" || typeStr == "location" ||
                SYSTEM_TYPES.contains(typeStr) || typeStr == "revoked" || typeStr == "ciphertext" ||
                typeStr == "call_log" -> null
            else -> str(obj["body"])?.takeIf { !looksLikeBase64Blob(it) }
        }
    }

    var quoted: QuotedInfo? = null
    val quotedMsg = obj["quotedMsg"] as? JsonObject
    if (quotedMsg != null) {
        val qTypeEl = quotedMsg["type"]
        // The quoted type is coerced like the main one, but qTypeStr accepts only a non-empty
        // string, so a numeric quoted type falls through to the body branch.
        val qType = mapType(quotedMsg, if (qTypeEl != null && qTypeEl !is JsonNull) jsString(qTypeEl) else "unknown")
        val qTypeStr = str(quotedMsg["type"]) ?: ""
        val qText: String? = when {
            MEDIA_TYPES.contains(qTypeStr) -> str(quotedMsg["caption"])
            qTypeStr == "poll_creation" -> str(quotedMsg["pollName"])
            // Location and contact quotes get fixed labels, since their body is not readable text.
            qTypeStr == "location" -> "Location"
            qTypeStr == "vcard" || qTypeStr == "multi_vcard" -> "Contact"
            else -> str(quotedMsg["body"])?.takeIf { !looksLikeBase64Blob(it) }
        }
        // stanzaId and participant are read from the outer message, not from quotedMsg.
        quoted = QuotedInfo(
            stanzaId = str(obj["quotedStanzaID"]),
            participant = jid(obj["quotedParticipant"]),
            type = qType,
            text = qText,
        )
    }

    var location: LocationInfo? = null
    if (typeStr == "location") {
        val lat = num(obj["lat"])
        val lng = num(obj["lng"])
        // Both coordinates are required; numeric strings such as "52.1" are accepted via num.
        if (lat != null && lng != null) {
            // The first line of loc is the name and the second the address, with empty lines
            // turned into null, so "Cafe\n" gives name "Cafe" and a null address.
            val parts = (obj["loc"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.split("\n")
            location = LocationInfo(
                lat = lat, lng = lng,
                name = parts?.getOrNull(0)?.ifEmpty { null },
                address = parts?.getOrNull(1)?.ifEmpty { null },
                url = str(obj["clientUrl"]),
            )
        }
    }

    var vcards: List<VcardInfo>? = null
    if (typeStr == "vcard") {
        // vCard text is capped at 32768 chars; the name prefers vcardFormattedName cut to 200
        // chars, else the first FN line.
        val vcardText = (str(obj["body"]) ?: "").take(32768)
        val name = str(obj["vcardFormattedName"])?.take(200)
            ?: vcardName(vcardText)
        vcards = listOf(VcardInfo(name, vcardText))
    } else if (typeStr == "multi_vcard") {
        // At most 30 entries are kept; a non-object entry still yields a VcardInfo, with empty
        // text and no name.
        vcards = (obj["vcardList"] as? JsonArray)
            ?.take(30)?.map { el ->
                val e = el as? JsonObject
                val v = e?.get("vcard")
                val vText = (if (v != null && v !is JsonNull) jsString(v) else "").take(32768)
                val disp = str(e?.get("displayName"))
                VcardInfo(disp?.take(200) ?: vcardName(vText), vText)
            }
    }

    var poll: PollInfo? = null
    if (typeStr == "poll_creation") {
        // Missing or non-array options give an empty list, and an option without a name gets "".
        val options = obj["pollOptions"] as? JsonArray ?: JsonArray(emptyList())
        poll = PollInfo(
            name = str(obj["pollName"]) ?: "",
            options = options.map { el ->
                val e = el as? JsonObject
                val n = e?.get("name")
                PollOption(if (n != null && n !is JsonNull) jsString(n) else "")
            },
            multiSelect = num(obj["pollSelectableOptionsCount"]) == 0.0,
        )
    }

    var callLog: CallLogInfo? = null
    if (typeStr == "call_log") {
        // Each call field stays null when absent, and the duration keeps any fraction.
        val isVideo = truthy(obj["isVideoCall"])
        val callType = str(obj["callOutcome"])
        val duration = num(obj["callDuration"])
        callLog = CallLogInfo(isVideo, callType, duration)
    }

    // An empty list becomes null rather than an empty list, so it does not make meta non-empty;
    // entries that are not JIDs are dropped.
    val mentionedJids = (obj["mentionedJidList"] as? JsonArray)
        ?.takeIf { it.isNotEmpty() }
        ?.mapNotNull { jid(it) }

    // System text is capped at 1000 chars; templateParams keep each value as a JID or its string
    // form, at most 20.
    val systemInfo = if (SYSTEM_TYPES.contains(typeStr)) {
        val body = str(obj["body"])
        SystemInfo(
            subtype = str(obj["subtype"]),
            author = jid(obj["author"]) ?: jid(idObj["participant"]),
            recipients = (obj["recipients"] as? JsonArray)?.mapNotNull { jid(it) } ?: emptyList(),
            text = if (body != null && !looksLikeBase64Blob(body)) body.take(1000) else null,
            templateParams = (obj["templateParams"] as? JsonArray)
                ?.map { p -> jid(p) ?: jsString(p) }?.take(20),
        )
    } else null

    // The raw type string is kept in meta only when the type was not recognized.
    val unknownType = if (type == MessageType.Unknown) typeStr else null
    val invite = if (typeStr == "groups_v4_invite") InviteInfo(str(obj["inviteGrpName"])) else null
    // A forwarding score of 0 is treated as absent.
    val forwardScore = num(obj["forwardingScore"])?.takeIf { it != 0.0 }

    val meta = MessageMeta(
        quoted = quoted,
        location = location,
        vcards = vcards,
        poll = poll,
        call = callLog,
        mentions = mentionedJids,
        system = systemInfo,
        rawType = unknownType,
        invite = invite,
        forwardingScore = forwardScore,
    )

    var mediaInfo: MediaFacts? = null
    // size is truncated toward zero by toLong, so 1024.9 becomes 1024.
    if (isMediaType) {
        mediaInfo = MediaFacts(
            mime = str(obj["mimetype"]),
            filename = str(obj["filename"]),
            size = num(obj["size"])?.toLong(),
            width = num(obj["width"]),
            height = num(obj["height"]),
            durationSec = num(obj["duration"]),
        )
    }

    // Seconds to milliseconds, rounded to whole ms.
    val timestampMs = ((num(obj["t"]) ?: 0.0) * 1000.0).roundToLong()

    // Falsy keys such as false, 0 or "" are ignored; otherwise the key string is used, or the
    // object's own id string when no key can be built.
    val latestEditKeyVal = obj["latestEditMsgKey"]?.takeIf { truthy(it) }
    val latestEditMsgId: String? = if (latestEditKeyVal != null) {
        msgKey(latestEditKeyVal) ?: str((latestEditKeyVal as? JsonObject)?.get("id"))
    } else null

    // meta becomes null when every field is null, by comparing with an all-null MessageMeta;
    // view-once media override the type to ViewOnce; rows are marked skip for SKIP_TYPES or when
    // id is empty or has no '_'.
    val row = MappedMessage(
        id = id,
        chatId = chatJid,
        senderId = authorJid,
        fromMe = fromMe,
        ts = timestampMs,
        type = if (isViewOnce && isMediaType) MessageType.ViewOnce else type,
        rawType = typeStr,
        body = bodyText,
        meta = if (meta != MessageMeta(null, null, null, null, null, null, null, null, null, null)) meta else null,
        thumbBase64 = mediaBase64,
        quotedStanzaId = quoted?.stanzaId,
        media = mediaInfo,
        downloadable = hasMediaRef && isMediaType && !isViewOnce,
        isViewOnce = isViewOnce,
        isForwarded = truthy(obj["isForwarded"]),
        isStatus = truthy(obj["isStatusV3"]) || chatJid == "status@broadcast",
        ack = num(obj["ack"])?.toInt(),
        revoked = typeStr == "revoked",
        revokedBy = if (typeStr == "revoked") (if (str(obj["subtype"]) == "admin") "admin" else "sender") else null,
        editTs = num(obj["latestEditSenderTimestampMs"])?.toLong(),
        editKey = latestEditMsgId,
        notifyName = str(obj["notifyName"]),
        skip = SKIP_TYPES.contains(typeStr) || id.isEmpty() || !id.contains('_'),
    )

    return row
}

// ── helpers ──────────────────────────────────────────────────────────────────

val PHONE_JID = Regex("^(\\d{5,20})@(c\\.us|s\\.whatsapp\\.net)$")
/**
 * Matches a whole string of the standard base64 alphabet with at most two trailing '=', so
 * whitespace or '-' and '_' make it fail.
 */
val B64 = Regex("^[A-Za-z0-9+/]+={0,2}$")
/**
 * Membership here gates captions, inline blobs, media facts and downloadable.
 */
val MEDIA_TYPES = setOf("image", "video", "audio", "ptt", "document", "sticker", "ptv")
/**
 * These types are still mapped, but their rows are flagged skip.
 */
val SKIP_TYPES = setOf("protocol", "debug", "e2e_notification", "reaction", "album", "pin_message", "keep_in_chat", "poll_update", "event_response")
/**
 * These types map to MessageType.System and receive SystemInfo.
 */
val SYSTEM_TYPES = setOf("gp2", "notification_template", "broadcast_notification", "group_notification", "notification", "call_log_notification")
val VIEW_ONCE = Regex("view_once")

// JS-style truthiness: present and not false/0/NaN/""/null.
fun truthy(e: JsonElement?): Boolean {
    if (e == null || e is JsonNull) return false
    if (e is JsonPrimitive) {
        if (e.isString) return e.content.isNotEmpty()
        e.booleanOrNull?.let { return it }
        // Numbers are truthy when nonzero and not NaN, so 0 is false and 2 is true; objects and
        // arrays fall through as truthy even when empty.
        return e.content.toDoubleOrNull()?.let { it != 0.0 && !it.isNaN() } ?: false
    }
    return true
}

/**
 * The exact status JID is tested before the generic broadcast suffix; otherwise it would be
 * classed as Broadcast.
 */
fun chatKind(j: String): ChatKind = when {
    j == "status@broadcast" -> ChatKind.Status
    j.endsWith("@g.us") -> ChatKind.Group
    j.endsWith("@newsletter") -> ChatKind.Newsletter
    j.endsWith("@broadcast") -> ChatKind.Broadcast
    else -> ChatKind.User
}

/** Phone number ("+digits") of a user JID, or null if the JID is not phone-shaped. */
fun phoneOf(jid: String?): String? = jid?.let { PHONE_JID.matchEntire(it)?.groupValues?.get(1)?.let { d -> "+$d" } }

/**
 * video and ptv split on isGif and location on isLive; an unlisted type is System when in
 * SYSTEM_TYPES, else Unknown.
 */
fun mapType(obj: JsonObject, t: String): MessageType = when (t) {
    "chat" -> MessageType.Chat
    "image" -> MessageType.Image
    "audio" -> MessageType.Audio
    "ptt" -> MessageType.Ptt
    "video", "ptv" -> if (truthy(obj["isGif"])) MessageType.Gif else MessageType.Video
    "sticker" -> MessageType.Sticker
    "document" -> MessageType.Document
    "location" -> if (truthy(obj["isLive"])) MessageType.LiveLocation else MessageType.Location
    "vcard" -> MessageType.Vcard
    "multi_vcard" -> MessageType.MultiVcard
    "poll_creation" -> MessageType.Poll
    "call_log" -> MessageType.CallLog
    "revoked" -> MessageType.Revoked
    "ciphertext" -> MessageType.Ciphertext
    else -> if (SYSTEM_TYPES.contains(t)) MessageType.System else MessageType.Unknown
}

// Heuristic: a body string made of the base64 alphabet of substantial length is a raw blob.
fun looksLikeBase64Blob(s: String?): Boolean {
    // Strings under 200 chars never count; only the first 4096 chars are tested, so anything after
    // them is ignored.
    if (s == null || s.length < 200) return false
    return B64.matches(s.take(4096))
}

// ── extractors ───────────────────────────────────────────────────────────────

fun str(e: JsonElement?): String? = (e as? JsonPrimitive)?.takeIf { it.isString }?.content?.ifEmpty { null }

// A JID given either as a string or as an object with a `_serialized` string.
fun jid(e: JsonElement?): String? {
    // Falsy input, including "" and false, gives null; a non-string primitive such as a number
    // also gives null.
    if (!truthy(e)) return null
    if (e is JsonPrimitive) return if (e.isString) e.content else null
    // An object counts only through a string `_serialized` field, so an object without one gives
    // null.
    val serialized = (e as? JsonObject)?.get("_serialized") as? JsonPrimitive
    return serialized?.takeIf { it.isString }?.content
}

// String form of a JSON value: primitive content, "null" for JSON null, JSON text otherwise.
fun jsString(e: JsonElement): String {
    return if (e is JsonPrimitive) {
        // JsonNull is itself a JsonPrimitive, so it must be checked here to yield "null".
        if (e is JsonNull) "null" else e.content
    } else {
        e.toString()
    }
}

/**
 * Coerces like JavaScript Number: strings are trimmed and an empty one becomes 0.0, so " 42 "
 * gives 42.0 and "" gives 0.0.
 */
fun num(e: JsonElement?): Double? {
    val p = e as? JsonPrimitive ?: return null
    if (p is JsonNull) return null
    var n: Double? = null
    if (p.isString) {
        val trimmed = p.content.trim()
        n = if (trimmed.isEmpty()) 0.0 else trimmed.toDoubleOrNull()
    } else {
        // Booleans give null rather than 1 or 0.
        if (p.booleanOrNull != null) return null
        n = p.content.toDoubleOrNull()
    }
    // The bound rejects infinities, and NaN fails the comparison too, so only finite values are
    // returned.
    return n?.takeIf { abs(it) <= Double.MAX_VALUE }
}

/**
 * Stable message key: the key string itself, its `_serialized` form, or one built from
 * fromMe, remote, id and the optional participant and self parts.
 */
fun msgKey(raw: JsonElement?): String? {
    if (!truthy(raw)) return null
    if (raw is JsonPrimitive) return if (raw.isString) raw.content else null
    val o = raw as? JsonObject ?: return null
    val serialized = str(o["_serialized"])
    if (serialized != null) return serialized
    // Both remote and id are required to build a key.
    val remote = jid(o["remote"]) ?: return null
    val rawId = str(o["id"]) ?: return null
    val part = jid(o["participant"])
    val self = str(o["self"])
    return "${if (truthy(o["fromMe"])) "true" else "false"}_${remote}_${rawId}${if (part != null) "_$part" else ""}${if (self != null) "_$self" else ""}"
}

/** First "FN" line in a vCard block, as a fallback display name. */
fun vcardName(vcard: String): String? {
    val bounded = vcard.take(32768)
    // With limit 501 the unsplit remainder lands in a 501st piece, which take(500) drops, so at
    // most 500 lines are examined.
    bounded.split(Regex("\r?\n"), limit = 501).take(500).forEach { line ->
        if (line.length >= 3 && (line[0] == 'F' || line[0] == 'f') && (line[1] == 'N' || line[1] == 'n') &&
            (line[2] == ':' || line[2] == ';')
        ) {
            // The value starts after the first colon, so "FN;CHARSET=UTF-8:Ann" yields "Ann".
            val idx = line.indexOf(':')
            if (idx >= 0) {
                val name = line.substring(idx + 1).trim()
                // A blank value moves on to the next FN line; a found name is capped at 200 chars.
                if (name.isNotEmpty()) return name.take(200)
            }
        }
    }
    return null
}
