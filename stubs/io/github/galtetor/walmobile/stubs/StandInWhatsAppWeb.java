// Stands in for WhatsApp Web (https://web.whatsapp.com) running inside the app's WebView, together with
// the page script the app injects into it. The stand-in WebView provider (SupportLibReflectionUtil and
// ShadowProviderWebView) hands it each WebView's document-start scripts, message listeners and loads. On
// a load of the WhatsApp Web origin it plays a document: the WebViewClient sees the page start and
// finish; if the app injected a script that addresses one of its listeners, the page side of the app's
// protocol runs (the app's src/main/assets/wa_page.js): a hello, WhatsApp's state
// (QR or the linked view), answers to every op computed from the in-memory StandInAccount, and the
// events a test raises (new message, ack, edit, revoke, reaction, delete for me, archive, chat deleted,
// contact, unlink, disconnect). Frames go to the app on the main looper, as a real WebView delivers them.
// Test class path only; a test calls reset() first and fills account().
package io.github.galtetor.walmobile.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

/**
 * Plays WhatsApp Web and the app's injected page script inside test WebViews. The provider hands
 * over each WebView's document-start scripts and message listeners, which are kept per WebView in
 * a Tab. load() and page-side navigations post start, finish or error callbacks to the main looper
 * and may open a Document. A Document answers the app's ops from the StandInAccount and sends
 * frames back through the listener's handler on the main looper. Test methods change the account
 * and raise events, which reach the app only while the current document shows "ready"; while it
 * shows "disconnected" they are held. All shared fields are guarded by the instance lock, and
 * reset() gives every test a fresh instance.
 */
public final class StandInWhatsAppWeb {
    public static final String ORIGIN = "https://web.whatsapp.com";
    /** Where WhatsApp Web goes after it was logged out (the app watches for post_logout=1). */
    public static final String LOGGED_OUT_URL = ORIGIN + "/?post_logout=1";

    private static StandInWhatsAppWeb instance;

    /** The page of this test run. */
    public static synchronized StandInWhatsAppWeb get() {
        if (instance == null) instance = new StandInWhatsAppWeb();
        return instance;
    }

    /** A fresh page with an empty, unlinked account; WebViews of earlier runs no longer reach it. */
    public static synchronized StandInWhatsAppWeb reset() {
        instance = new StandInWhatsAppWeb();
        return instance;
    }

    // ---- what the provider hands over ---------------------------------------------------------

    private static final class Script {
        final String source;
        final String[] rules;
        boolean removed;

        Script(String source, String[] rules) {
            this.source = source;
            this.rules = rules;
        }
    }

    private static final class Listener {
        final String name;
        final String[] rules;
        final InvocationHandler handler;

        Listener(String name, String[] rules, InvocationHandler handler) {
            this.name = name;
            this.rules = rules;
            this.handler = handler;
        }
    }

    private static final class Tab {
        final WebView view;
        final List<Script> scripts = new ArrayList<>();
        final Map<String, Listener> listeners = new LinkedHashMap<>();
        Document doc;
        boolean dead;

        Tab(WebView view) {
            this.view = view;
        }
    }

    /** One loaded WhatsApp Web document with the app's script running in it. */
    private final class Document {
        final Tab tab;
        final Listener bridge;
        final InvocationHandler replyProxy;
        Object peer;
        /** What WhatsApp shows: "starting", "qr", "ready", "disconnected". */
        String shown = "starting";
        /** Events held while WhatsApp is disconnected, delivered on reconnect. */
        final List<JSONObject> held = new ArrayList<>();

        Document(Tab tab, Listener bridge) {
            this.tab = tab;
            this.bridge = bridge;
            this.replyProxy = (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getOrCreatePeer":
                        synchronized (this) {
                            if (peer == null) peer = ((Callable<?>) args[0]).call();
                            return peer;
                        }
                    case "postMessage":
                        onAppMessage(this, (String) args[0]);
                        return null;
                    default:
                        return SupportLibReflectionUtil.plain(proxy, method, args);
                }
            };
        }
    }

    private final StandInAccount account = new StandInAccount();
    private final Map<WebView, Tab> tabs = new WeakHashMap<>();
    private Tab current;
    private Handler main;
    private final Random random = new Random();

    private boolean responsive = true;
    private boolean loading;
    private int failLoads;
    private String issuedCode;
    private String issuedPhone;
    private int viewportWidth;
    private int qrRefreshes;
    private int documents;
    private final List<String> ops = new ArrayList<>();
    private final List<String> markedRead = new ArrayList<>();
    private final Map<String, byte[]> tokens = new HashMap<>();
    private int nextToken = 1;

    private StandInWhatsAppWeb() {
    }

    /** The account the page answers from; a test fills it. */
    public StandInAccount account() {
        return account;
    }

    // ---- provider side ------------------------------------------------------------------------------

    public synchronized InvocationHandler addDocumentStartScript(WebView view, String source, String[] rules) {
        Script script = new Script(source, rules);
        tab(view).scripts.add(script);
        return (proxy, method, args) -> {
            if ("remove".equals(method.getName())) {
                synchronized (StandInWhatsAppWeb.this) {
                    script.removed = true;
                }
                return null;
            }
            return SupportLibReflectionUtil.plain(proxy, method, args);
        };
    }

    public synchronized void addWebMessageListener(WebView view, String name, String[] rules, InvocationHandler handler) {
        tab(view).listeners.put(name, new Listener(name, rules, handler));
    }

    public synchronized void removeWebMessageListener(WebView view, String name) {
        tab(view).listeners.remove(name);
    }

    /** The WebView loads [url]: WhatsApp Web's origin plays a document, anything else just loads. */
    public void load(WebView view, String url) {
        Tab tab;
        synchronized (this) {
            tab = tab(view);
            if (url != null && url.startsWith(ORIGIN)) current = tab;
        }
        navigate(tab, url, false);
    }

    public synchronized void destroyed(WebView view) {
        Tab tab = tabs.get(view);
        if (tab == null) return;
        tab.dead = true;
        tab.doc = null;
        if (current == tab) current = null;
    }

    private Tab tab(WebView view) {
        return tabs.computeIfAbsent(view, Tab::new);
    }

    private static boolean matches(String[] rules) {
        if (rules == null) return false;
        for (String r : rules) {
            if ("*".equals(r) || ORIGIN.equals(r) || (ORIGIN + ":443").equals(r)) return true;
        }
        return false;
    }

    private void post(Runnable r) {
        synchronized (this) {
            if (main == null) main = new Handler(Looper.getMainLooper());
        }
        main.post(r);
    }

    private static WebViewClient client(Tab tab) {
        return tab.view.getWebViewClient();
    }

    private void navigate(Tab tab, String url, boolean fromPage) {
        post(() -> {
            if (tab.dead) return;
            WebViewClient client = client(tab);
            if (fromPage && client != null && client.shouldOverrideUrlLoading(tab.view, request(url))) return;
            boolean fail;
            synchronized (this) {
                tab.doc = null;
                fail = failLoads > 0 && url != null && url.startsWith(ORIGIN);
                if (fail) failLoads--;
            }
            if (client != null) client.onPageStarted(tab.view, url, null);
            if (fail) {
                if (client != null) client.onReceivedError(tab.view, request(url), error());
                return;
            }
            Document doc = null;
            if (url != null && url.startsWith(ORIGIN)) doc = startDocument(tab);
            if (client != null) client.onPageFinished(tab.view, url);
            if (doc != null) {
                JSONObject hello = frame("hello");
                put(hello, "v", 1);
                deliver(doc, hello);
                showWhatsApp(doc);
            }
        });
    }

    /** Runs the app's script in a new document: it needs a listener it addresses and origin rules that match. */
    private synchronized Document startDocument(Tab tab) {
        // A real WebView runs every document-start script whose rules match, whatever its text.
        // Here no script text is executed. A document starts only when a live, matching script's
        // source contains the name of a listener whose rules also match. Only the first such pair
        // is used, and the page then talks through that one listener.
        for (Listener l : tab.listeners.values()) {
            if (!matches(l.rules)) continue;
            for (Script s : tab.scripts) {
                if (!s.removed && matches(s.rules) && s.source != null && s.source.contains(l.name)) {
                    Document doc = new Document(tab, l);
                    tab.doc = doc;
                    documents++;
                    return doc;
                }
            }
        }
        return null;
    }

    /** WhatsApp's first view of a document: nothing while loading, else the linked view or the QR code. */
    private void showWhatsApp(Document doc) {
        synchronized (this) {
            if (loading) return;
        }
        if (account.isLinked()) {
            showReady(doc);
        } else {
            doc.shown = "qr";
            JSONObject f = frame("state");
            put(f, "state", "qr");
            deliver(doc, f);
        }
    }

    private void showReady(Document doc) {
        doc.shown = "ready";
        JSONObject f = frame("ready");
        put(f, "me", account.me());
        put(f, "lid", account.meLid());
        deliver(doc, f);
        List<JSONObject> held;
        synchronized (this) {
            held = new ArrayList<>(doc.held);
            doc.held.clear();
        }
        for (JSONObject e : held) deliver(doc, e);
    }

    /** Posts a frame from the page to the app, as the script's WalmBridge.postMessage would. */
    private void deliver(Document doc, JSONObject frame) {
        String json = frame.toString();
        post(() -> {
            synchronized (this) {
                if (doc.tab.dead || doc.tab.doc != doc) return;
            }
            // Frames reach the listener only through the proxy cast of the stored handler. The
            // handler must therefore implement WebMessageListenerBoundaryInterface, as the support
            // library's listener adapter does.
            WebMessageListenerBoundaryInterface listener = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                WebMessageListenerBoundaryInterface.class, doc.bridge.handler);
            // Every frame claims the fixed origin and the main frame (true), whatever was loaded,
            // and its message always carries no ports. A real WebView reports the actual source
            // origin and frame, and passes any transferred ports.
            listener.onPostMessage(doc.tab.view, message(json), Uri.parse(ORIGIN), true, doc.replyProxy);
        });
    }

    private static InvocationHandler message(String json) {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getData":
                    return json;
                case "getPorts":
                    return new InvocationHandler[0];
                // Every other method of the message falls through to
                // SupportLibReflectionUtil.plain, so the message offers nothing beyond its string
                // data and an empty port list.
                default:
                    return SupportLibReflectionUtil.plain(proxy, method, args);
            }
        };
    }

    private synchronized Document live() {
        if (current == null || current.dead) return null;
        return current.doc;
    }

    /** Sends a WhatsApp event to the app when the account is linked; held while disconnected. */
    private void emit(JSONObject event) {
        Document doc = live();
        if (doc == null || !account.isLinked()) return;
        synchronized (this) {
            if ("disconnected".equals(doc.shown)) {
                doc.held.add(event);
                return;
            }
            if (!"ready".equals(doc.shown)) return;
        }
        deliver(doc, event);
    }

    // ---- app -> page: ops -----------------------------------------------------------------------

    private static final class OpError extends Exception {
        final String code;

        OpError(String message, String code) {
            super(message);
            this.code = code;
        }
    }

    private void onAppMessage(Document doc, String text) {
        JSONObject req;
        int id;
        String op;
        try {
            req = new JSONObject(text);
            id = req.getInt("id");
            op = req.getString("op");
        } catch (JSONException e) {
            return;
        }
        synchronized (this) {
            if (doc.tab.dead || doc.tab.doc != doc) return;
            ops.add(op);
            if (!responsive) return;
        }
        JSONObject args = req.optJSONObject("args");
        if (args == null) args = new JSONObject();
        List<JSONObject> events = new ArrayList<>();
        JSONObject res = frame("res");
        put(res, "id", id);
        Runnable after = null;
        try {
            Object data = answer(doc, op, args, events);
            put(res, "ok", true);
            put(res, "data", data);
            if ("logout".equals(op)) after = () -> navigate(doc.tab, LOGGED_OUT_URL, true);
        } catch (OpError e) {
            put(res, "ok", false);
            put(res, "error", e.getMessage());
            put(res, "code", e.code);
        } catch (JSONException | RuntimeException e) {
            put(res, "ok", false);
            put(res, "error", String.valueOf(e.getMessage()));
            put(res, "code", "bad_args");
        }
        for (JSONObject e : events) emit(e);
        deliver(doc, res);
        if (after != null) after.run();
    }

    private void requireLinked() throws OpError {
        if (!account.isLinked()) throw new OpError("WhatsApp is not linked", "not_ready");
    }

    private JSONObject requireMessage(String id) throws OpError {
        JSONObject m = account.getMessage(id);
        if (m == null) throw new OpError("message not found", "not_found");
        return m;
    }

    private Object answer(Document doc, String op, JSONObject a, List<JSONObject> events) throws OpError, JSONException {
        switch (op) {
            case "ping":
                synchronized (this) {
                    return loading ? "loading" : "ok";
                }
            case "chatInfo": {
                requireLinked();
                StandInAccount.Chat c = account.getChat(a.getString("id"));
                return c == null ? null : chatLite(c);
            }
            case "contactInfo": {
                requireLinked();
                String cid = a.getString("id");
                StandInAccount.Contact c = account.getContact(cid);
                if (c == null) return null;
                JSONObject o = new JSONObject();
                put(o, "name", c.name);
                put(o, "pushname", c.pushname);
                put(o, "phone", cid.endsWith("@c.us") ? "+" + cid.substring(0, cid.indexOf('@')) : null);
                put(o, "isMe", cid.equals(account.me()));
                put(o, "isBusiness", c.business);
                return o;
            }
            case "listChats": {
                requireLinked();
                JSONArray out = new JSONArray();
                for (StandInAccount.Chat c : account.chats()) out.put(chatLite(c));
                return out;
            }
            case "fetchMessages": {
                requireLinked();
                String chatId = a.getString("id");
                if (account.getChat(chatId) == null) throw new OpError("chat not found", "not_found");
                List<JSONObject> list = account.messagesOf(chatId);
                int limit = a.optInt("limit", 50);
                JSONArray out = new JSONArray();
                for (JSONObject m : list.subList(Math.max(0, list.size() - limit), list.size())) out.put(copy(m));
                return out;
            }
            case "mediaPrepare":
                requireLinked();
                return mediaPrepare(a.getString("id"), a.optLong("max", 0));
            case "mediaSlice": {
                byte[] bytes;
                synchronized (this) {
                    bytes = tokens.get(a.getString("token"));
                }
                if (bytes == null) return null;
                long offset = a.getLong("offset");
                int from = (int) Math.min(offset, bytes.length);
                int to = (int) Math.min(bytes.length, offset + a.getLong("length"));
                byte[] part = new byte[Math.max(0, to - from)];
                System.arraycopy(bytes, from, part, 0, part.length);
                return Base64.getEncoder().encodeToString(part);
            }
            case "mediaRelease":
                synchronized (this) {
                    tokens.remove(a.getString("token"));
                }
                return true;
            case "profilePicUrl": {
                requireLinked();
                byte[] jpeg = account.getAvatar(a.getString("id"));
                return jpeg == null ? null : "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg);
            }
            case "setViewport":
                synchronized (this) {
                    viewportWidth = a.optInt("width", 960);
                }
                return true;
            case "refreshQr":
                synchronized (this) {
                    if (!account.isLinked()) qrRefreshes++;
                }
                return true;
            case "pairingCode": {
                if (account.isLinked()) throw new OpError("This device is already linked", "failed");
                String digits = a.optString("phone").replaceAll("\\D", "");
                if (digits.isEmpty()) throw new OpError("no phone number", "bad_args");
                String code = account.takePairingCode();
                if (code == null) code = randomCode();
                synchronized (this) {
                    issuedCode = code;
                    issuedPhone = digits;
                }
                return code;
            }
            case "logout":
                requireLinked();
                account.unlinked();
                synchronized (this) {
                    doc.shown = "qr";
                }
                return true;
            case "sendText": {
                requireLinked();
                String text = a.optString("text");
                if (text.isEmpty()) throw new OpError("empty message", "bad_args");
                String chatId = chatForSend(a.getString("chatId"), events);
                JSONObject m = StandInAccount.text(chatId, account.me(), true, account.newMessageId(), text, nowSeconds());
                quote(m, a);
                return sent(m, events);
            }
            case "sendFile": {
                requireLinked();
                String chatId = chatForSend(a.getString("chatId"), events);
                byte[] bytes = Base64.getDecoder().decode(a.getString("data"));
                String mime = a.optString("mimetype", "application/octet-stream");
                String kind = a.optString("kind", "auto");
                String type;
                if ("voice".equals(kind)) type = "ptt";
                else if ("gif".equals(kind)) type = "video";
                else if ("document".equals(kind)) type = "document";
                else if (mime.startsWith("image/")) type = "image";
                else if (mime.startsWith("video/")) type = "video";
                else if (mime.startsWith("audio/")) type = "audio";
                else type = "document";
                String filename = a.has("filename") && !a.isNull("filename") ? a.getString("filename") : null;
                String caption = a.has("caption") && !a.isNull("caption") ? a.getString("caption") : null;
                String msgId = account.newMessageId();
                JSONObject m = StandInAccount.mediaMessage(chatId, account.me(), true, msgId, type, mime,
                    "document".equals(type) ? filename : null, caption, nowSeconds());
                if ("gif".equals(kind)) put(m, "isGif", true);
                quote(m, a);
                String key = StandInAccount.idOf(m);
                account.message(m);
                account.media(key, bytes, mime, filename);
                account.recordSent(m);
                events.add(messageEvent(m));
                JSONObject out = new JSONObject();
                put(out, "id", key);
                return out;
            }
            case "edit": {
                requireLinked();
                JSONObject m = requireMessage(a.getString("id"));
                if (!m.getJSONObject("id").optBoolean("fromMe")) throw new OpError("only own messages can be edited", "failed");
                events.add(editEvent(m, a.getString("text"), true));
                JSONObject out = new JSONObject();
                put(out, "id", a.getString("id"));
                return out;
            }
            case "react": {
                requireLinked();
                requireMessage(a.getString("id"));
                account.recordReaction(a.getString("id"), a.optString("emoji", ""));
                events.add(reactionEvent(a.getString("id"), account.me(), a.optString("emoji", "")));
                return true;
            }
            case "markRead": {
                requireLinked();
                String chatId = a.getString("id");
                if (account.getChat(chatId) == null) throw new OpError("chat not found", "not_found");
                synchronized (this) {
                    markedRead.add(chatId);
                }
                return true;
            }
            case "revoke": {
                requireLinked();
                JSONObject m = requireMessage(a.getString("id"));
                if (!m.getJSONObject("id").optBoolean("fromMe")) throw new OpError("only own messages can be deleted for everyone", "failed");
                events.add(revokeEvent(m));
                return true;
            }
            case "numberJid": {
                requireLinked();
                String digits = a.optString("phone").replaceAll("\\D", "");
                if (digits.isEmpty()) throw new OpError("no phone number", "bad_args");
                return account.isRegistered(digits) ? digits + "@c.us" : null;
            }
            default:
                throw new OpError("unknown op " + op, "bad_args");
        }
    }

    private JSONObject mediaPrepare(String id, long max) {
        JSONObject out = new JSONObject();
        JSONObject m = account.getMessage(id);
        StandInAccount.Media media = account.getMedia(id);
        if (m == null || media == null) {
            put(out, "status", "unavailable");
            put(out, "reason", m == null ? "message not loaded" : "no media");
            return out;
        }
        if (m.optBoolean("isViewOnce")) {
            put(out, "status", "view_once");
            return out;
        }
        if (max > 0 && media.bytes.length > max) {
            put(out, "status", "too_large");
            return out;
        }
        String token;
        synchronized (this) {
            token = "m" + nextToken++;
            tokens.put(token, media.bytes);
        }
        put(out, "status", "ok");
        put(out, "token", token);
        put(out, "size", media.bytes.length);
        put(out, "mimetype", media.mimetype);
        put(out, "filename", media.filename);
        return out;
    }

    /** The chat a send goes to; a new chat with a number on WhatsApp is opened first. */
    private String chatForSend(String chatId, List<JSONObject> events) throws OpError {
        if (account.getChat(chatId) != null) return chatId;
        String digits = chatId.endsWith("@c.us") ? chatId.substring(0, chatId.indexOf('@')) : "";
        if (digits.isEmpty() || !account.isRegistered(digits)) throw new OpError("chat not found", "not_found");
        account.chat(chatId, null);
        JSONObject f = frame("chat");
        put(f, "chat", chatLite(account.getChat(chatId)));
        events.add(f);
        return chatId;
    }

    private void quote(JSONObject m, JSONObject a) throws OpError, JSONException {
        if (!a.has("quotedId") || a.isNull("quotedId")) return;
        JSONObject q = requireMessage(a.getString("quotedId"));
        JSONObject key = q.getJSONObject("id");
        JSONObject qm = new JSONObject();
        put(qm, "type", q.optString("type"));
        if (q.has("body")) put(qm, "body", q.opt("body"));
        if (q.has("caption")) put(qm, "caption", q.opt("caption"));
        put(m, "quotedMsg", qm);
        put(m, "quotedStanzaID", key.optString("id"));
        String participant = key.optBoolean("fromMe") ? account.me()
            : (q.has("author") ? q.optString("author") : key.optString("remote"));
        put(m, "quotedParticipant", participant);
    }

    private JSONObject sent(JSONObject m, List<JSONObject> events) {
        account.message(m);
        account.recordSent(m);
        events.add(messageEvent(m));
        JSONObject out = new JSONObject();
        put(out, "id", StandInAccount.idOf(m));
        return out;
    }

    // ---- events (test side) ------------------------------------------------------------------------

    /** A message arrives (or is sent from the phone): stored and raised as a "message" event. */
    public void receive(JSONObject raw) {
        String chatId = StandInAccount.chatOf(raw);
        boolean newChat = account.getChat(chatId) == null;
        account.message(raw);
        if (newChat) {
            JSONObject f = frame("chat");
            put(f, "chat", chatLite(account.getChat(chatId)));
            emit(f);
        }
        emit(messageEvent(raw));
    }

    /** The message's ack moves to [ack] (1 sent, 2 delivered, 3 read, 4 played). */
    public void ack(String messageId, int ack) {
        JSONObject m = account.getMessage(messageId);
        if (m != null) put(m, "ack", ack);
        JSONObject f = frame("ack");
        put(f, "id", messageId);
        put(f, "ack", ack);
        emit(f);
    }

    /** The author edits the message to [newText]. */
    public void edit(String messageId, String newText) {
        JSONObject m = account.getMessage(messageId);
        if (m == null) throw new IllegalArgumentException("no message " + messageId);
        emit(editEvent(m, newText, m.optJSONObject("id").optBoolean("fromMe")));
    }

    /** The author deletes the message for everyone. */
    public void revoke(String messageId) {
        JSONObject m = account.getMessage(messageId);
        if (m == null) throw new IllegalArgumentException("no message " + messageId);
        emit(revokeEvent(m));
    }

    /** [senderId] reacts to the message with [emoji]; "" takes the reaction back. */
    public void react(String messageId, String senderId, String emoji) {
        emit(reactionEvent(messageId, senderId, emoji));
    }

    /** The account deletes the message for itself (from the phone). */
    public void deleteForMe(String messageId) {
        JSONObject f = frame("delete_for_me");
        put(f, "id", messageId);
        emit(f);
    }

    public void archive(String chatId, boolean archived) {
        StandInAccount.Chat c = account.getChat(chatId);
        if (c != null) account.chat(chatId, c.name, archived, c.pinned, c.muted);
        JSONObject f = frame("archive");
        put(f, "id", chatId);
        put(f, "archived", archived);
        emit(f);
    }

    public void deleteChat(String chatId) {
        account.removeChat(chatId);
        JSONObject f = frame("chat_delete");
        put(f, "id", chatId);
        emit(f);
    }

    /** A contact appears or changes its name. */
    public void contact(String id, String name, String pushname, boolean business) {
        account.contact(id, name, pushname, business);
        JSONObject f = frame("contact");
        put(f, "id", id);
        put(f, "name", name != null ? name : pushname);
        emit(f);
    }

    /** A chat's name changes. */
    public void renameChat(String chatId, String name) {
        StandInAccount.Chat c = account.getChat(chatId);
        if (c == null) throw new IllegalArgumentException("no chat " + chatId);
        account.chat(chatId, name, c.archived, c.pinned, c.muted);
        JSONObject f = frame("chat");
        put(f, "chat", chatLite(account.getChat(chatId)));
        emit(f);
    }

    /** The user types [code] into WhatsApp on the phone; links the device when it is the code the page gave. */
    public boolean enterCodeOnPhone(String code) {
        String phone;
        synchronized (this) {
            if (issuedCode == null || !issuedCode.equals(code) || account.isLinked()) return false;
            issuedCode = null;
            phone = issuedPhone;
        }
        link(account.me() != null ? account.me() : phone + "@c.us");
        return true;
    }

    /** The phone scans the QR code shown by the page and links as [meJid]. */
    public boolean scanQr(String meJid) {
        Document doc = live();
        if (doc == null || account.isLinked() || !"qr".equals(doc.shown)) return false;
        link(meJid);
        return true;
    }

    private void link(String meJid) {
        account.linkedAs(meJid, account.meLid());
        Document doc = live();
        if (doc == null) return;
        JSONObject f = frame("state");
        put(f, "state", "authenticating");
        deliver(doc, f);
        showReady(doc);
    }

    /** The device is removed in WhatsApp on the phone: WhatsApp Web logs out and reloads. */
    public void unlinkFromPhone() {
        account.unlinked();
        Tab tab;
        synchronized (this) {
            tab = current;
        }
        if (tab != null && !tab.dead) navigate(tab, LOGGED_OUT_URL, true);
    }

    /** WhatsApp Web loses its connection; events wait until [reconnect]. */
    public void disconnect() {
        Document doc = live();
        if (doc == null || !"ready".equals(doc.shown)) return;
        synchronized (this) {
            doc.shown = "disconnected";
        }
        JSONObject f = frame("state");
        put(f, "state", "disconnected");
        deliver(doc, f);
    }

    public void reconnect() {
        Document doc = live();
        if (doc == null || !"disconnected".equals(doc.shown)) return;
        showReady(doc);
    }

    /** While true the page says "loading" to ping and shows no WhatsApp view; false shows it. */
    public void setLoading(boolean value) {
        synchronized (this) {
            loading = value;
        }
        Document doc = live();
        if (!value && doc != null && "starting".equals(doc.shown)) showWhatsApp(doc);
    }

    /** While false the page answers no op (a hung page). */
    public synchronized void setResponsive(boolean value) {
        responsive = value;
    }

    /** The next [count] loads of WhatsApp Web fail in the main frame. */
    public synchronized void failNextLoads(int count) {
        failLoads = count;
    }

    /** The renderer of the current WebView dies ([crashed] or killed by the system). */
    public void killRenderer(boolean crashed) {
        Tab tab;
        synchronized (this) {
            tab = current;
            if (tab == null || tab.dead) return;
            tab.doc = null;
        }
        post(() -> {
            WebViewClient client = client(tab);
            if (client == null) return;
            // The boolean that onRenderProcessGone returns is ignored here, and without a client
            // nothing happens at all. A real WebView kills the app process when the callback
            // returns false, which is what the default WebViewClient returns. The WebView also
            // stays usable here; only its document is dropped.
            client.onRenderProcessGone(tab.view, new RenderProcessGoneDetail() {
                @Override
                public boolean didCrash() {
                    return crashed;
                }

                @Override
                public int rendererPriorityAtExit() {
                    // Always reports 0 as the renderer priority at exit, whatever priority the
                    // WebView had set.
                    return 0;
                }
            });
        });
    }

    // ---- what a test can read back ------------------------------------------------------------

    /** Ops the app called, in order. */
    public synchronized List<String> ops() {
        return new ArrayList<>(ops);
    }

    /** Chats the app asked the page to mark read, in order. */
    public synchronized List<String> markedRead() {
        return new ArrayList<>(markedRead);
    }

    /** The document-start scripts injected into the current WebView. */
    public synchronized List<String> injectedScripts() {
        if (current == null) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        for (Script s : current.scripts) if (!s.removed) out.add(s.source);
        return out;
    }

    /** Names of the message listeners of the current WebView. */
    public synchronized List<String> listenerNames() {
        return current == null ? Collections.emptyList() : new ArrayList<>(current.listeners.keySet());
    }

    /** The WebView that shows the page now, or null. */
    public synchronized WebView currentView() {
        return current == null || current.dead ? null : current.view;
    }

    /** Documents in which the app's script ran (one per load of WhatsApp Web). */
    public synchronized int documents() {
        return documents;
    }

    /** What the page shows now: "starting", "qr", "ready", "disconnected", or null without a document. */
    public synchronized String shown() {
        Document doc = current == null || current.dead ? null : current.doc;
        return doc == null ? null : doc.shown;
    }

    public synchronized String issuedPairingCode() {
        return issuedCode;
    }

    public synchronized int viewportWidth() {
        return viewportWidth;
    }

    public synchronized int qrRefreshes() {
        return qrRefreshes;
    }

    // ---- frames ----------------------------------------------------------------------------------

    private static JSONObject frame(String t) {
        JSONObject f = new JSONObject();
        put(f, "t", t);
        return f;
    }

    private JSONObject chatLite(StandInAccount.Chat c) {
        JSONObject o = new JSONObject();
        put(o, "id", c.id);
        put(o, "name", c.name);
        put(o, "timestamp", account.lastTimestampMs(c.id));
        put(o, "archived", c.archived);
        put(o, "pinned", c.pinned);
        put(o, "muted", c.muted);
        return o;
    }

    private static JSONObject messageEvent(JSONObject raw) {
        JSONObject f = frame("message");
        put(f, "msg", copy(raw));
        return f;
    }

    private static final java.util.Set<String> MEDIA = new java.util.HashSet<>(
        java.util.Arrays.asList("image", "video", "audio", "ptt", "document", "sticker", "ptv"));

    private static String textOf(JSONObject m) {
        String key = MEDIA.contains(m.optString("type")) ? "caption" : "body";
        return m.has(key) && !m.isNull(key) ? m.optString(key) : null;
    }

    /** Changes the message's text in place and returns the edit event (after, newBody, prevBody, blob). */
    private JSONObject editEvent(JSONObject m, String newText, boolean fromMe) {
        String prev = textOf(m);
        boolean blob = MEDIA.contains(m.optString("type"));
        put(m, blob ? "caption" : "body", newText);
        JSONObject key = m.optJSONObject("id");
        String editId = account.newMessageId();
        JSONObject editKey = new JSONObject();
        put(editKey, "fromMe", fromMe);
        put(editKey, "remote", key.optString("remote"));
        put(editKey, "id", editId);
        put(editKey, "_serialized", fromMe + "_" + key.optString("remote") + "_" + editId);
        put(m, "latestEditMsgKey", editKey);
        put(m, "latestEditSenderTimestampMs", System.currentTimeMillis());
        JSONObject f = frame("edit");
        put(f, "after", copy(m));
        put(f, "newBody", newText);
        put(f, "prevBody", prev);
        put(f, "blob", blob);
        return f;
    }

    private static JSONObject reactionEvent(String messageId, String senderId, String emoji) {
        JSONObject f = frame("reaction");
        put(f, "id", messageId);
        put(f, "sender", senderId);
        put(f, "emoji", emoji);
        put(f, "ts", System.currentTimeMillis());
        return f;
    }

    /** Turns the message into a revoked one in place and returns the revoke event (after, before). */
    private static JSONObject revokeEvent(JSONObject m) {
        JSONObject before = copy(m);
        put(m, "type", "revoked");
        m.remove("body");
        m.remove("caption");
        m.remove("directPath");
        JSONObject f = frame("revoke");
        put(f, "after", copy(m));
        put(f, "before", before);
        return f;
    }

    private String randomCode() {
        String letters = "ABCDEFGHJKLMNPQRSTVWXYZ0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == 4) b.append('-');
            b.append(letters.charAt(random.nextInt(letters.length())));
        }
        return b.toString();
    }

    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(JSONObject o, String key, Object value) {
        StandInAccount.put(o, key, value);
    }

    private static WebResourceRequest request(String url) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            // Every synthetic request claims the main frame, no redirect, no gesture, GET and no
            // headers, whatever the navigation. A real WebView fills these from the actual
            // request, including its request headers.
            @Override
            public Uri getUrl() {
                return uri;
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                // Every failed load reports the same host-lookup error code and description,
                // whatever failure a test has in mind.
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "StandInWhatsAppWeb[linked=%s, shown=%s]", account.isLinked(), shown());
    }
}
