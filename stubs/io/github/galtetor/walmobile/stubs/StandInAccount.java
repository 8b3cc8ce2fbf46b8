// Stands in for the WhatsApp account behind WhatsApp Web: the small in-memory state that the stand-in
// page (StandInWhatsAppWeb) answers every op from. A test fills it: linked or not, the pairing code to
// hand out, chats, contacts, messages in the raw shape core/wa/Mapper reads, media bytes, avatars, and
// the numbers that are on WhatsApp. Test class path only.
package io.github.galtetor.walmobile.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class StandInAccount {
    /** A chat as the page lists it. */
    public static final class Chat {
        public final String id;
        public String name;
        public boolean archived;
        public boolean pinned;
        public boolean muted;

        Chat(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A contact as contactInfo reports it. */
    public static final class Contact {
        public final String id;
        public String name;
        public String pushname;
        public boolean business;

        Contact(String id, String name, String pushname, boolean business) {
            this.id = id;
            this.name = name;
            this.pushname = pushname;
            this.business = business;
        }
    }

    /** Bytes of a message's media. */
    public static final class Media {
        public final byte[] bytes;
        public final String mimetype;
        public final String filename;

        Media(byte[] bytes, String mimetype, String filename) {
            this.bytes = bytes;
            this.mimetype = mimetype;
            this.filename = filename;
        }
    }

    private boolean linked;
    private String me;
    private String meLid;
    private String nextPairingCode;
    private final Map<String, Chat> chats = new LinkedHashMap<>();
    private final Map<String, Contact> contacts = new LinkedHashMap<>();
    /** Raw messages by serialized id, in the order they were added. */
    private final Map<String, JSONObject> messages = new LinkedHashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final Set<String> registered = new LinkedHashSet<>();
    /** Messages the app sent through the page (sendText / sendFile), in order. */
    private final List<JSONObject> sent = new ArrayList<>();
    /** The app's reactions: message id -> emoji ("" = removed). */
    private final Map<String, String> reactions = new LinkedHashMap<>();
    private int nextId = 1;

    // ---- identity ---------------------------------------------------------------------------

    /** The account is linked to this device as [meJid] (and [lidJid], may be null). */
    public synchronized StandInAccount linkedAs(String meJid, String lidJid) {
        linked = true;
        me = meJid;
        meLid = lidJid;
        return this;
    }

    /** The device is not linked (the page shows a QR code). */
    public synchronized StandInAccount unlinked() {
        linked = false;
        return this;
    }

    public synchronized boolean isLinked() {
        return linked;
    }

    public synchronized String me() {
        return me;
    }

    public synchronized String meLid() {
        return meLid;
    }

    /** The code the page hands out on the next pairingCode op (else it makes one up). */
    public synchronized StandInAccount pairingCode(String code) {
        nextPairingCode = code;
        return this;
    }

    synchronized String takePairingCode() {
        String code = nextPairingCode;
        nextPairingCode = null;
        return code;
    }

    /** A phone number (digits, country code first) that is on WhatsApp, for numberJid. */
    public synchronized StandInAccount registered(String digits) {
        registered.add(digits);
        return this;
    }

    synchronized boolean isRegistered(String digits) {
        return registered.contains(digits) || chats.containsKey(digits + "@c.us") || contacts.containsKey(digits + "@c.us");
    }

    // ---- chats and contacts -------------------------------------------------------------------

    public synchronized StandInAccount chat(String id, String name) {
        return chat(id, name, false, false, false);
    }

    public synchronized StandInAccount chat(String id, String name, boolean archived, boolean pinned, boolean muted) {
        Chat c = chats.computeIfAbsent(id, k -> new Chat(k, name));
        c.name = name;
        c.archived = archived;
        c.pinned = pinned;
        c.muted = muted;
        return this;
    }

    public synchronized Chat getChat(String id) {
        return chats.get(id);
    }

    public synchronized List<Chat> chats() {
        return new ArrayList<>(chats.values());
    }

    synchronized Chat removeChat(String id) {
        return chats.remove(id);
    }

    public synchronized StandInAccount contact(String id, String name, String pushname, boolean business) {
        contacts.put(id, new Contact(id, name, pushname, business));
        return this;
    }

    public synchronized Contact getContact(String id) {
        return contacts.get(id);
    }

    /** The profile picture of [id] (JPEG bytes), served as a data: URL. */
    public synchronized StandInAccount avatar(String id, byte[] jpeg) {
        avatars.put(id, jpeg);
        return this;
    }

    synchronized byte[] getAvatar(String id) {
        return avatars.get(id);
    }

    // ---- messages --------------------------------------------------------------------------------

    /** Adds a raw message to its chat's history (the chat is created when missing). */
    public synchronized StandInAccount message(JSONObject raw) {
        String id = idOf(raw);
        messages.put(id, raw);
        String chat = chatOf(raw);
        if (!chats.containsKey(chat)) chats.put(chat, new Chat(chat, null));
        return this;
    }

    /** Media bytes of message [messageId]; the message gets a directPath and size so it is downloadable. */
    public synchronized StandInAccount media(String messageId, byte[] bytes, String mimetype, String filename) {
        media.put(messageId, new Media(bytes, mimetype, filename));
        JSONObject m = messages.get(messageId);
        if (m != null) {
            put(m, "directPath", "/v/t62.stand-in/" + messageId);
            put(m, "size", bytes.length);
            if (mimetype != null) put(m, "mimetype", mimetype);
            if (filename != null) put(m, "filename", filename);
        }
        return this;
    }

    synchronized Media getMedia(String messageId) {
        return media.get(messageId);
    }

    public synchronized JSONObject getMessage(String id) {
        return messages.get(id);
    }

    /** Messages of [chatId], oldest first. */
    public synchronized List<JSONObject> messagesOf(String chatId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : messages.values()) if (chatId.equals(chatOf(m))) out.add(m);
        out.sort((a, b) -> Long.compare(a.optLong("t"), b.optLong("t")));
        return out;
    }

    /** Newest message time of a chat in milliseconds (ChatLite.timestamp), or null. */
    synchronized Long lastTimestampMs(String chatId) {
        long best = -1;
        for (JSONObject m : messages.values()) if (chatId.equals(chatOf(m))) best = Math.max(best, m.optLong("t"));
        return best < 0 ? null : best * 1000L;
    }

    /** What the app sent through the page, oldest first. */
    public synchronized List<JSONObject> sent() {
        return new ArrayList<>(sent);
    }

    synchronized void recordSent(JSONObject raw) {
        sent.add(raw);
    }

    /** The app's reactions by message id. */
    public synchronized Map<String, String> reactions() {
        return new LinkedHashMap<>(reactions);
    }

    synchronized void recordReaction(String messageId, String emoji) {
        reactions.put(messageId, emoji);
    }

    synchronized String newMessageId() {
        return String.format(Locale.ROOT, "3EB0%016X", nextId++ * 7919L + 0x5EED);
    }

    // ---- raw message shapes (as WhatsApp Web's message models serialize) --------------------------

    /** A text message; [from] is the author (the own jid when [fromMe]); [t] in seconds. */
    public static JSONObject text(String chatId, String from, boolean fromMe, String id, String body, long t) {
        JSONObject m = base(chatId, from, fromMe, id, "chat", t);
        put(m, "body", body);
        return m;
    }

    /**
     * A media message of WhatsApp type [type] (image, video, audio, ptt, document, sticker); add its
     * bytes with [media] to make it downloadable.
     */
    public static JSONObject mediaMessage(String chatId, String from, boolean fromMe, String id, String type,
                                          String mimetype, String filename, String caption, long t) {
        JSONObject m = base(chatId, from, fromMe, id, type, t);
        put(m, "mimetype", mimetype);
        if (filename != null) put(m, "filename", filename);
        if (caption != null) put(m, "caption", caption);
        return m;
    }

    /** The common part: the message key, type, time, sender and receiver, ack. */
    public static JSONObject base(String chatId, String from, boolean fromMe, String id, String type, long t) {
        JSONObject key = new JSONObject();
        put(key, "fromMe", fromMe);
        put(key, "remote", chatId);
        put(key, "id", id);
        boolean group = chatId.endsWith("@g.us") || chatId.endsWith("@broadcast");
        String participant = group && !fromMe ? from : null;
        if (participant != null) put(key, "participant", participant);
        put(key, "_serialized", fromMe + "_" + chatId + "_" + id + (participant != null ? "_" + participant : ""));
        JSONObject m = new JSONObject();
        put(m, "id", key);
        put(m, "type", type);
        put(m, "t", t);
        put(m, "from", group && !fromMe ? chatId : from);
        if (fromMe) put(m, "to", chatId);
        if (group && !fromMe) put(m, "author", from);
        put(m, "ack", fromMe ? 1 : 0);
        return m;
    }

    static String idOf(JSONObject raw) {
        return raw.optJSONObject("id").optString("_serialized");
    }

    static String chatOf(JSONObject raw) {
        return raw.optJSONObject("id").optString("remote");
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
