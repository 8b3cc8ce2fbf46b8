// wa_logger page script: runs at document start inside https://web.whatsapp.com and speaks the
// app's page protocol over the WalmBridge web message listener.
//   app -> page: {"id":n,"op":"...","args":{...}}, answered with {"t":"res","id":n,"ok":..,"data"|"error"}
//   page -> app: {"t":"hello"} once per document, then state/ready and the logging events.
(function () {
  "use strict";
  // Only the top document of WhatsApp Web talks to the app, and only once.
  if (window.top !== window || window.__walm) return;
  window.__walm = true;
  var bridge = window.WalmBridge;
  if (!bridge) return;

  function post(frame) {
    try { bridge.postMessage(JSON.stringify(frame)); } catch (e) { /* the app is gone */ }
  }

  // ---- WhatsApp Web modules ----------------------------------------------------------

  function mod(name) {
    try { return window.require ? window.require(name) : null; } catch (e) { return null; }
  }
  function store() { return mod("WAWebCollections"); }
  function need(value, what) {
    if (!value) { var e = new Error(what + " is not available"); e.code = "not_ready"; throw e; }
    return value;
  }
  function notFound(what) { var e = new Error(what + " not found"); e.code = "not_found"; return e; }

  function jidOf(x) {
    if (!x) return null;
    if (typeof x === "string") return x;
    if (x._serialized) return x._serialized;
    return typeof x.toString === "function" ? String(x.toString()) : null;
  }
  function keyOf(k) {
    if (!k) return null;
    if (typeof k === "string") return k;
    return k._serialized || null;
  }
  function attrs(model) {
    if (!model) return {};
    if (typeof model.serialize === "function") { try { return model.serialize(); } catch (e) { /* fall through */ } }
    return model.attributes || model;
  }

  // ---- raw message: the fields core/wa/Mapper reads ------------------------------------

  var PLAIN = ["type", "body", "caption", "pollName", "quotedStanzaID", "lat", "lng", "loc", "clientUrl",
    "vcardFormattedName", "pollSelectableOptionsCount", "isVideoCall", "callOutcome", "callDuration",
    "subtype", "inviteGrpName", "forwardingScore", "mimetype", "filename", "size", "width", "height",
    "duration", "t", "latestEditSenderTimestampMs", "isForwarded", "isStatusV3", "ack", "notifyName",
    "isGif", "isLive", "isViewOnce", "directPath"];

  function raw(msg) {
    var a = attrs(msg);
    var out = {};
    var id = a.id || {};
    out.id = {
      fromMe: !!id.fromMe,
      remote: jidOf(id.remote),
      id: id.id || null,
      participant: jidOf(id.participant),
      _serialized: keyOf(id)
    };
    PLAIN.forEach(function (k) {
      var v = a[k];
      if (v === undefined || v === null) return;
      if (typeof v === "string" || typeof v === "number" || typeof v === "boolean") out[k] = v;
    });
    out.from = jidOf(a.from);
    out.to = jidOf(a.to);
    out.author = jidOf(a.author);
    out.quotedParticipant = jidOf(a.quotedParticipant);
    if (a.quotedMsg) {
      var q = a.quotedMsg;
      out.quotedMsg = { type: q.type || null, body: typeof q.body === "string" ? q.body : null,
        caption: q.caption || null, pollName: q.pollName || null, isGif: !!q.isGif, isLive: !!q.isLive };
    }
    if (a.mentionedJidList) out.mentionedJidList = a.mentionedJidList.map(jidOf);
    if (a.recipients) out.recipients = a.recipients.map(jidOf);
    if (a.templateParams) out.templateParams = a.templateParams.map(function (p) { return jidOf(p) || String(p); });
    if (a.vcardList) out.vcardList = a.vcardList.map(function (v) { return { vcard: v.vcard || "", displayName: v.displayName || null }; });
    if (a.pollOptions) out.pollOptions = a.pollOptions.map(function (o) { return { name: o.name || "" }; });
    if (a.latestEditMsgKey) out.latestEditMsgKey = keyOf(a.latestEditMsgKey) || { id: a.latestEditMsgKey.id || null };
    return out;
  }

  function chatLite(chat) {
    var a = attrs(chat);
    return {
      id: jidOf(a.id),
      name: a.name || a.formattedTitle || (chat.contact && chat.contact.name) || null,
      timestamp: typeof a.t === "number" ? a.t * 1000 : null,
      archived: !!a.archive,
      pinned: !!a.pin,
      muted: !!(a.muteExpiration && a.muteExpiration !== 0)
    };
  }

  // Last known copy of each message, so a revoke can report what was deleted and an edit the old text.
  var seen = new Map();
  function remember(msg) {
    var r = raw(msg);
    var id = r.id._serialized;
    if (!id) return r;
    seen.delete(id);
    seen.set(id, r);
    if (seen.size > 5000) seen.delete(seen.keys().next().value);
    return r;
  }
  var MEDIA = { image: 1, video: 1, audio: 1, ptt: 1, document: 1, sticker: 1, ptv: 1 };
  function textOf(r) { return MEDIA[r.type] ? (r.caption || null) : (typeof r.body === "string" ? r.body : null); }

  function getMsg(id) {
    var s = need(store(), "WhatsApp");
    var m = s.Msg.get(id);
    if (!m) throw notFound("message");
    return m;
  }
  function getChat(id) {
    var s = need(store(), "WhatsApp");
    var c = s.Chat.get(id);
    if (!c) throw notFound("chat");
    return c;
  }

  // A chat to send to; a chat not open yet (a new number) is looked up on the server.
  async function chatFor(id) {
    var s = need(store(), "WhatsApp");
    var c = s.Chat.get(id);
    if (!c && s.Chat.find) {
      var widFactory = mod("WAWebWidFactory");
      c = await s.Chat.find(widFactory ? widFactory.createWid(id) : id);
    }
    if (!c) throw notFound("chat");
    return c;
  }

  // ---- base64 --------------------------------------------------------------------------

  function toBase64(bytes) {
    var s = "";
    for (var i = 0; i < bytes.length; i += 0x8000) {
      s += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
    }
    return btoa(s);
  }
  function fromBase64(b64) {
    var s = atob(b64);
    var out = new Uint8Array(s.length);
    for (var i = 0; i < s.length; i++) out[i] = s.charCodeAt(i);
    return out;
  }

  // ---- state ---------------------------------------------------------------------------

  var lastState = null;
  function uiState() {
    if (document.querySelector("#pane-side, #side")) {
      if (document.querySelector("progress")) return "syncing";
      var socket = (mod("WAWebSocketModel") || {}).Socket;
      if (navigator.onLine === false || (socket && socket.state && socket.state !== "CONNECTED")) return "disconnected";
      return "ready";
    }
    if (document.querySelector("div[data-ref], canvas[aria-label]")) return "qr";
    if (document.querySelector("progress")) return "authenticating";
    return "starting";
  }
  function loaded() { var s = uiState(); return s !== "starting"; }

  function me() {
    var u = mod("WAWebUserPrefsMeUser") || {};
    var wid = u.getMaybeMeUser ? u.getMaybeMeUser() : null;
    var lid = u.getMaybeMeLidUser ? u.getMaybeMeLidUser() : null;
    return { me: jidOf(wid), lid: jidOf(lid) };
  }

  function checkState() {
    var st = uiState();
    if (st === "ready" || st === "syncing") hook();
    if (st === lastState) return;
    lastState = st;
    if (st === "ready") {
      var ids = me();
      post({ t: "ready", me: ids.me, lid: ids.lid });
    } else {
      post({ t: "state", state: st });
    }
  }

  // ---- events --------------------------------------------------------------------------

  var hooked = false;
  function hook() {
    if (hooked) return;
    var s = store();
    if (!s || !s.Msg || !s.Chat) return;
    hooked = true;
    s.Msg.on("add", function (msg) {
      var r = remember(msg);
      if (msg.isNewMsg) post({ t: "message", msg: r });
    });
    s.Msg.on("change:ack", function (msg, ack) {
      post({ t: "ack", id: keyOf(msg.id), ack: typeof ack === "number" ? ack : msg.ack });
    });
    function edited(msg) {
      var id = keyOf(msg.id);
      var before = seen.get(id);
      var after = remember(msg);
      if (after.type === "revoked") return;
      var prev = before ? textOf(before) : null;
      var next = textOf(after);
      if (prev === next) return;
      post({ t: "edit", after: after, newBody: next, prevBody: prev, blob: !!MEDIA[after.type] });
    }
    s.Msg.on("change:body", edited);
    s.Msg.on("change:caption", edited);
    s.Msg.on("change:type", function (msg) {
      if (msg.type !== "revoked") return;
      var id = keyOf(msg.id);
      var before = seen.get(id) || null;
      post({ t: "revoke", after: remember(msg), before: before });
    });
    s.Msg.on("change:isDeletedForMe", function (msg) { if (msg.isDeletedForMe) post({ t: "delete_for_me", id: keyOf(msg.id) }); });
    s.Chat.on("change:archive", function (chat) { post({ t: "archive", id: jidOf(chat.id), archived: !!chat.archive }); });
    s.Chat.on("remove", function (chat) { post({ t: "chat_delete", id: jidOf(chat.id) }); });
    s.Chat.on("add", function (chat) { post({ t: "chat", chat: chatLite(chat) }); });
    s.Chat.on("change:name", function (chat) { post({ t: "chat", chat: chatLite(chat) }); });
    // Reactions, the own ones too: each sender's current emoji on a message ("" once taken back).
    if (s.ReactionsSenders) {
      var reacted = function (r, removed) {
        var a = attrs(r);
        var t = a.timestamp;
        post({ t: "reaction", id: keyOf(a.parentMsgKey), sender: jidOf(a.senderUserJid),
          emoji: removed === true ? "" : (a.reactionText || ""), ts: t ? (t < 1e12 ? t * 1000 : t) : Date.now() });
      };
      s.ReactionsSenders.on("add", reacted);
      s.ReactionsSenders.on("change:reactionText", reacted);
      s.ReactionsSenders.on("remove", function (r) { reacted(r, true); });
    }
    if (s.Contact) {
      var contact = function (c) { post({ t: "contact", id: jidOf(c.id), name: c.name || c.pushname || null }); };
      s.Contact.on("add", contact);
      s.Contact.on("change:name", contact);
      s.Contact.on("change:pushname", contact);
    }
  }

  // ---- ops -----------------------------------------------------------------------------

  var media = {};
  var nextToken = 1;

  async function loadMessages(chat, limit) {
    var loader = mod("WAWebChatLoadMessages");
    for (var i = 0; i < 50 && chat.msgs.length < limit; i++) {
      if (!loader || !loader.loadEarlierMsgs) break;
      var more = await loader.loadEarlierMsgs(chat);
      if (!more || more.length === 0) break;
    }
    return chat.msgs.getModelsArray();
  }

  async function lastOwnMessage(chat, since) {
    for (var i = 0; i < 50; i++) {
      var list = chat.msgs.getModelsArray();
      for (var j = list.length - 1; j >= 0; j--) {
        var m = list[j];
        if (m.id && m.id.fromMe && (m.t || 0) >= since) return { id: keyOf(m.id) };
      }
      await new Promise(function (r) { setTimeout(r, 100); });
    }
    throw new Error("the sent message did not appear");
  }

  var ops = {
    ping: function () { return loaded() ? "ok" : "loading"; },

    chatInfo: function (a) {
      var s = need(store(), "WhatsApp");
      var c = s.Chat.get(a.id);
      return c ? chatLite(c) : null;
    },

    contactInfo: function (a) {
      var s = need(store(), "WhatsApp");
      var c = s.Contact.get(a.id);
      if (!c) return null;
      var id = jidOf(c.id) || "";
      return { name: c.name || null, pushname: c.pushname || null,
        phone: /@c\.us$/.test(id) ? "+" + id.split("@")[0] : null, isMe: !!c.isMe, isBusiness: !!c.isBusiness };
    },

    listChats: function () {
      var s = need(store(), "WhatsApp");
      return s.Chat.getModelsArray().map(chatLite);
    },

    fetchMessages: async function (a) {
      var chat = getChat(a.id);
      var limit = a.limit || 50;
      var list = await loadMessages(chat, limit);
      return list.slice(-limit).map(remember);
    },

    mediaPrepare: async function (a) {
      var s = need(store(), "WhatsApp");
      var msg = s.Msg.get(a.id);
      if (!msg) return { status: "unavailable", reason: "message not loaded" };
      if (msg.isViewOnce) return { status: "view_once" };
      if (a.max && msg.size && msg.size > a.max) return { status: "too_large" };
      if (!msg.directPath) return { status: "unavailable", reason: "no media" };
      var dm = (mod("WAWebDownloadManager") || {}).downloadManager;
      if (!dm) return { status: "failed", reason: "no download manager" };
      var buf;
      try {
        buf = await dm.downloadAndMaybeDecrypt({
          directPath: msg.directPath, encFilehash: msg.encFilehash, filehash: msg.filehash,
          mediaKey: msg.mediaKey, mediaKeyTimestamp: msg.mediaKeyTimestamp, type: msg.type,
          signal: new AbortController().signal
        });
      } catch (e) {
        var st = e && (e.status || e.statusCode);
        return { status: st === 404 || st === 410 ? "unavailable" : "failed", reason: String(e && e.message || e) };
      }
      var bytes = new Uint8Array(buf);
      if (a.max && bytes.length > a.max) return { status: "too_large" };
      var token = "m" + nextToken++;
      media[token] = bytes;
      return { status: "ok", token: token, size: bytes.length, mimetype: msg.mimetype || null, filename: msg.filename || null };
    },

    mediaSlice: function (a) {
      var bytes = media[a.token];
      if (!bytes) return null;
      return toBase64(bytes.subarray(a.offset, Math.min(bytes.length, a.offset + a.length)));
    },

    mediaRelease: function (a) { delete media[a.token]; return true; },

    profilePicUrl: async function (a) {
      var s = need(store(), "WhatsApp");
      var thumbs = s.ProfilePicThumb;
      if (!thumbs) return null;
      var pic = thumbs.get(a.id) || (thumbs.find ? await thumbs.find(a.id) : null);
      return pic ? (pic.eurl || pic.img || null) : null;
    },

    setViewport: function (a) {
      var meta = document.querySelector("meta[name=viewport]");
      if (!meta) {
        meta = document.createElement("meta");
        meta.name = "viewport";
        (document.head || document.documentElement).appendChild(meta);
      }
      meta.content = "width=" + (a.width || 960);
      return true;
    },

    refreshQr: function () {
      var button = document.querySelector("div[data-ref] button, [data-icon=refresh-large]");
      if (button) (button.closest("button") || button).click();
      return true;
    },

    pairingCode: async function (a) {
      var api = need(mod("WAWebAltDeviceLinkingApi"), "Linking with a phone number");
      if (api.setPairingType) api.setPairingType("ALT_DEVICE_LINKING");
      if (api.initializeAltDeviceLinking) await api.initializeAltDeviceLinking();
      return await api.startAltLinkingFlow(String(a.phone), false);
    },

    logout: async function () {
      var socket = (mod("WAWebSocketModel") || {}).Socket;
      if (socket && socket.logout) { await socket.logout(); return true; }
      var cmd = (mod("WAWebCmd") || {}).Cmd;
      need(cmd && cmd.logout, "Log out");
      await cmd.logout();
      return true;
    },

    sendText: async function (a) {
      var chat = await chatFor(a.chatId);
      var opts = {};
      if (a.quotedId) opts.quotedMsg = getMsg(a.quotedId);
      var since = Math.floor(Date.now() / 1000) - 1;
      var action = need(mod("WAWebSendTextMsgChatAction"), "Sending");
      await action.sendTextMsgToChat(chat, a.text, opts);
      return await lastOwnMessage(chat, since);
    },

    sendFile: async function (a) {
      var chat = await chatFor(a.chatId);
      var Collection = need(mod("WAWebMediaCollection"), "Sending files");
      var file = new File([fromBase64(a.data)], a.filename || "file", { type: a.mimetype || "application/octet-stream" });
      var mc = new (Collection.default || Collection)();
      await mc.processAttachments([a.kind === "document" ? { file: file, isDocument: true } : { file: file }], 1, chat);
      var item = mc.getModelsArray()[0];
      if (!item) throw new Error("the file could not be prepared");
      var opts = {};
      if (a.caption) opts.caption = a.caption;
      if (a.quotedId) opts.quotedMsg = getMsg(a.quotedId);
      if (a.kind === "voice") opts.isPtt = true;
      if (a.kind === "gif") opts.isGif = true;
      if (a.kind === "document") opts.asDocument = true;
      var since = Math.floor(Date.now() / 1000) - 1;
      await item.sendToChat(chat, opts);
      return await lastOwnMessage(chat, since);
    },

    edit: async function (a) {
      var msg = getMsg(a.id);
      var action = need(mod("WAWebSendMessageEditAction"), "Editing");
      await action.sendMessageEdit(msg, a.text, {});
      return { id: keyOf(msg.id) };
    },

    react: async function (a) {
      var msg = getMsg(a.id);
      var action = need(mod("WAWebSendReactionMsgAction"), "Reactions");
      await action.sendReactionToMsg(msg, a.emoji || "");
      return true;
    },

    markRead: async function (a) {
      var chat = getChat(a.id);
      var action = need(mod("WAWebUpdateUnreadChatAction"), "Read receipts");
      await action.sendSeen(chat, false);
      return true;
    },

    revoke: async function (a) {
      var msg = getMsg(a.id);
      var chat = getChat(jidOf(msg.id.remote));
      var cmd = need((mod("WAWebCmd") || {}).Cmd, "Deleting");
      await cmd.sendRevokeMsgs(chat, { list: [msg], type: "message" }, { clearMedia: true });
      return true;
    },

    numberJid: async function (a) {
      var digits = String(a.phone || "").replace(/\D/g, "");
      if (!digits) { var e = new Error("no phone number"); e.code = "bad_args"; throw e; }
      var widFactory = need(mod("WAWebWidFactory"), "WhatsApp");
      var job = need(mod("WAWebQueryExistsJob"), "WhatsApp");
      var res = await job.queryWidExists(widFactory.createWid(digits + "@c.us"));
      return res && res.wid ? jidOf(res.wid) : null;
    }
  };

  bridge.onmessage = function (event) {
    var req;
    try { req = JSON.parse(event.data); } catch (e) { return; }
    if (!req || typeof req.id !== "number") return;
    var op = ops[req.op];
    if (!op) { post({ t: "res", id: req.id, ok: false, error: "unknown op " + req.op, code: "bad_args" }); return; }
    Promise.resolve()
      .then(function () { return op(req.args || {}); })
      .then(function (data) {
        post({ t: "res", id: req.id, ok: true, data: data === undefined ? null : data });
      }, function (e) {
        post({ t: "res", id: req.id, ok: false, error: String(e && e.message || e), code: (e && e.code) || "failed" });
      });
  };

  post({ t: "hello", v: 1 });
  setInterval(checkState, 1000);
})();
