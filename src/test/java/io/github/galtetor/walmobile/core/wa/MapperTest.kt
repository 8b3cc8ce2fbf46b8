/*
 * Checks mapMessage, which turns a raw message JSON object into the app's message record. The
 * record holds the serialized id, chat, sender, time in milliseconds, type, body, media facts,
 * thumbnail, quoted reply, structured meta, edit key, and whether the message is skipped. map
 * takes a full object; of builds a received one-to-one message of any type with extra fields
 * appended.
 */
package io.github.galtetor.walmobile.core.wa

import io.github.galtetor.walmobile.core.CallLogInfo
import io.github.galtetor.walmobile.core.LocationInfo
import io.github.galtetor.walmobile.core.MessageType
import io.github.galtetor.walmobile.core.PollInfo
import io.github.galtetor.walmobile.core.PollOption
import io.github.galtetor.walmobile.core.VcardInfo
import io.github.galtetor.walmobile.core.WaJson
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MapperTest {
    private fun map(json: String) = mapMessage(WaJson.parseToJsonElement(json).jsonObject)
    /**
     * The extra fields start with a comma, so they are appended inside the object.
     */
    private fun of(type: String, more: String = "") = map("""{"id":"false_5@c.us_X","type":"$type"$more}""")
    /**
     * A 300-character run of one letter stands for a raw data body. As text it is dropped, and in
     * media it becomes the thumbnail.
     */
    private val blob = "A".repeat(300)

    @Test
    fun keyChatAndSender() {
        val g = map("""{"id":{"fromMe":false,"remote":"g@g.us","id":"A1","participant":"1@c.us"},"type":"chat","body":"hi",
            "author":"2@c.us","t":1700000000.4567,"mentionedJidList":["3@c.us"],"forwardingScore":0,"isForwarded":true,"ack":2}""")
        // A key object joins fromMe, remote, id and participant with underscores. chatId is
        // remote, while senderId comes from author, not participant.
        assertEquals("false_g@g.us_A1_1@c.us", g.id)
        assertEquals("g@g.us", g.chatId)
        assertEquals("2@c.us", g.senderId)
        // The time is in seconds with a fraction: 1700000000.4567 s is 1700000000456.7 ms, which
        // rounds to 1700000000457.
        assertEquals(1700000000457L, g.ts)
        assertEquals("hi", g.body)
        // Mentions move into meta. isForwarded marks the message as forwarded even when
        // forwardingScore is 0.
        assertEquals(MessageMeta(mentions = listOf("3@c.us")), g.meta)
        assertTrue(g.isForwarded)
        assertEquals(2, g.ack)
        assertFalse(g.skip)
        val status = map("""{"id":{"remote":"status@broadcast","id":"S1","participant":"9@c.us"},"type":"chat","from":"x@c.us"}""")
        // In a status broadcast, the sender is the key's participant, not from.
        assertEquals("9@c.us", status.senderId)
        assertTrue(status.isStatus)
        val mine = map("""{"id":{"_serialized":"true_5@c.us_B1","fromMe":true,"id":"B1"},"type":"chat","from":"me@c.us","to":"5@c.us"}""")
        // A _serialized id inside the key is used as given. An own message takes its chat from to
        // and has no sender.
        assertEquals("true_5@c.us_B1", mine.id)
        assertEquals("5@c.us", mine.chatId)
        assertNull(mine.senderId)
        val received = map("""{"id":"false_6@c.us_B2","type":"chat","from":"6@c.us","body":"$blob"}""")
        // With a string id, a received message takes both its chat and its sender from from.
        assertEquals("6@c.us", received.chatId)
        assertEquals("6@c.us", received.senderId)
        assertNull(received.body) // a raw blob is no text
    }

    @Test
    fun mediaFactsThumbAndViewOnce() {
        val img = of("image", ""","caption":"look","body":"$blob","directPath":"/v","mimetype":"image/jpeg","size":12,"width":640,"height":480""")
        // The caption becomes the body, the data body becomes the thumbnail, and directPath makes
        // the message downloadable. Width and height become doubles, and absent fields stay null.
        assertEquals(MessageType.Image, img.type)
        assertEquals("look", img.body)
        assertEquals(blob, img.thumbBase64)
        assertTrue(img.downloadable)
        assertEquals(MediaFacts("image/jpeg", null, 12L, 640.0, 480.0, null), img.media)
        val gif = of("video", ""","isGif":true,"duration":3""")
        // isGif turns a video into Gif. Without directPath, nothing can be downloaded.
        assertEquals(MessageType.Gif, gif.type)
        assertEquals(3.0, gif.media!!.durationSec)
        assertFalse(gif.downloadable) // no media reference
        val once = of("image", ""","isViewOnce":true,"body":"$blob","directPath":"/v"""")
        // View-once takes precedence over image. It is never downloadable and keeps no thumbnail,
        // even with directPath and a data body.
        assertEquals(MessageType.ViewOnce, once.type)
        assertTrue(once.isViewOnce)
        assertFalse(once.downloadable)
        assertNull(once.thumbBase64)
    }

    @Test
    fun quotedText() {
        // quotedStanzaID gives the stanza id on the message and, together with quotedParticipant,
        // builds the QuotedInfo.
        fun q(inner: String) = map("""{"id":"false_5@c.us_Q","type":"chat","quotedStanzaID":"S9","quotedParticipant":"7@c.us","quotedMsg":$inner}""")
        val r = q("""{"type":"image","caption":"pic","body":"$blob"}""")
        assertEquals("S9", r.quotedStanzaId)
        assertEquals(QuotedInfo("S9", "7@c.us", MessageType.Image, "pic"), r.meta!!.quoted)
        // Quoted text depends on the kind: the caption for media, Location for a live location,
        // Contact for contact lists, the poll name for polls, and the body for plain chat.
        assertEquals(QuotedInfo("S9", "7@c.us", MessageType.LiveLocation, "Location"), q("""{"type":"location","isLive":true}""").meta!!.quoted)
        assertEquals("Contact", q("""{"type":"multi_vcard"}""").meta!!.quoted!!.text)
        assertEquals("Lunch?", q("""{"type":"poll_creation","pollName":"Lunch?"}""").meta!!.quoted!!.text)
        assertEquals("hey", q("""{"type":"chat","body":"hey"}""").meta!!.quoted!!.text)
    }

    @Test
    fun structuredKinds() {
        // lng given as a string still parses to 2.5, and the loc text splits at the newline into
        // name and address. isLive makes the type LiveLocation, and the body is dropped.
        val loc = of("location", ""","lat":1.5,"lng":"2.5","loc":"Cafe\nMain St 1","isLive":true,"body":"x"""")
        assertEquals(MessageType.LiveLocation, loc.type)
        assertNull(loc.body)
        assertEquals(LocationInfo(1.5, 2.5, "Cafe", "Main St 1"), loc.meta!!.location)
        // A selectable count of 0 sets the last PollInfo field to true, and the poll name is also
        // the body.
        val poll = of("poll_creation", ""","pollName":"Lunch?","pollOptions":[{"name":"Yes"},{"name":"No"}],"pollSelectableOptionsCount":0""")
        assertEquals(MessageType.Poll, poll.type)
        assertEquals("Lunch?", poll.body)
        assertEquals(PollInfo("Lunch?", listOf(PollOption("Yes"), PollOption("No")), true), poll.meta!!.poll)
        val card = "BEGIN:VCARD\nFN;CHARSET=UTF-8:Help Desk\nEND:VCARD"
        // The name comes from the FN line after its parameters. The whole card moves into meta and
        // the body is dropped.
        val vcard = of("vcard", ""","body":"BEGIN:VCARD\nFN;CHARSET=UTF-8:Help Desk\nEND:VCARD"""")
        assertNull(vcard.body)
        assertEquals(listOf(VcardInfo("Help Desk", card)), vcard.meta!!.vcards)
        val multi = of("multi_vcard", ""","vcardList":[{"vcard":"FN:Al","displayName":"Anna"},{"vcard":"FN:Bob"}]""")
        // displayName wins over the card's FN; without it, the FN value is used.
        assertEquals(listOf(VcardInfo("Anna", "FN:Al"), VcardInfo("Bob", "FN:Bob")), multi.meta!!.vcards)
        val call = of("call_log", ""","isVideoCall":true,"callOutcome":"missed","callDuration":0""")
        assertEquals(MessageType.CallLog, call.type)
        // The call outcome stays a string, and the duration becomes a double.
        assertEquals(CallLogInfo(true, "missed", 0.0), call.meta!!.call)
    }

    @Test
    fun noticesRevokesUnknownAndSkips() {
        val gp2 = map("""{"id":{"remote":"g@g.us","id":"N1","participant":"1@c.us"},"type":"gp2","subtype":"add","body":"x",
            "recipients":["2@c.us",{"_serialized":"3@c.us"}],"templateParams":["2@c.us",5]}""")
        assertEquals(MessageType.System, gp2.type)
        assertNull(gp2.body)
        // A group notice becomes System. The key's participant is the actor, and recipients may be
        // strings or objects with _serialized. The body moves into meta, and template params
        // become strings.
        assertEquals(SystemInfo("add", "1@c.us", listOf("2@c.us", "3@c.us"), "x", listOf("2@c.us", "5")), gp2.meta!!.system)
        val byAdmin = of("revoked", ""","subtype":"admin","body":"old"""")
        assertTrue(byAdmin.revoked)
        // A revoke's subtype names who revoked; without one it is sender. The old body is dropped.
        assertEquals("admin", byAdmin.revokedBy)
        assertNull(byAdmin.body)
        assertEquals("sender", of("revoked").revokedBy)
        val invite = of("groups_v4_invite", ""","inviteGrpName":"Club"""")
        // An unhandled type maps to Unknown but keeps its raw name and, for an invite, the group
        // name.
        assertEquals(MessageType.Unknown, invite.type)
        assertEquals(MessageMeta(rawType = "groups_v4_invite", invite = InviteInfo("Club")), invite.meta)
        // Reactions are skipped, and so is a message whose string id has no underscore-separated
        // parts.
        assertTrue(of("reaction").skip)
        assertTrue(map("""{"id":"abc","type":"chat"}""").skip)
    }

    @Test
    fun editFields() {
        val full = of("chat", ""","body":"v2","latestEditMsgKey":{"fromMe":true,"remote":"5@c.us","id":"E2"},"latestEditSenderTimestampMs":1700000001000""")
        // The edit key object is serialized like a message id; with only id given, the edit key is
        // that bare id. No meta is built when no field needs one.
        assertEquals("true_5@c.us_E2", full.editKey)
        assertEquals(1700000001000L, full.editTs)
        assertNull(full.meta)
        assertEquals("E3", of("chat", ""","latestEditMsgKey":{"id":"E3"}""").editKey)
    }
}
