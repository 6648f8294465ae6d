package com.callevik.aiassistant

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WhatsAppListenerTest {

    private val listener = Robolectric.buildService(WhatsAppListener::class.java).create().get()
    private val posted = mutableListOf<StatusBarNotification>()

    @After
    fun tearDown() {
        posted.forEach { listener.onNotificationRemoved(it) }
        AutoReplyManager.cancelAll()
        listener.onDestroy()
    }

    private fun post(id: Int, sender: String, text: String, pkg: String = WhatsAppListener.WHATSAPP_PACKAGE): StatusBarNotification {
        val reply = PendingIntent.getBroadcast(app, id, Intent("reply.$id"), PendingIntent.FLAG_MUTABLE)
        val notification = Notification.Builder(app, "chats")
            .setContentTitle(sender).setContentText(text).setSmallIcon(android.R.drawable.sym_action_chat)
            .addAction(Notification.Action.Builder(null, "Reply", reply)
                .addRemoteInput(RemoteInput.Builder("text_reply").build()).build())
            .build()
        val sbn = StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, 0, notification, Process.myUserHandle(), 0L)
        shadowOf(listener).addActiveNotification(sbn)
        listener.onNotificationPosted(sbn)
        posted += sbn
        return sbn
    }

    private fun repliesSent(): List<String> = shadowOf(app).broadcastIntents.mapNotNull {
        RemoteInput.getResultsFromIntent(it)?.getCharSequence("text_reply")?.toString()
    }

    @Test
    fun keepsTheTenNewestMessagesAndFollowsRepostsAndRemovals() {
        for (i in 1..12) post(i, "Sender $i", "message $i")
        post(99, "Stranger", "not whatsapp", pkg = "com.other.app")
        val recent = WhatsAppListener.getRecent()
        assertEquals((12 downTo 3).map { "Sender $it" }, recent.map { it.sender })
        listener.onNotificationPosted(posted[11].let {
            StatusBarNotification(it.packageName, it.opPkg, it.id, null, it.uid, 0, 0,
                Notification.Builder(app, "chats").setContentTitle("Sender 12").setContentText("edited").build(),
                it.user, 0L)
        })
        assertEquals(10, WhatsAppListener.getRecent().size)
        assertEquals("Sender 12: edited", WhatsAppListener.formatForAi().substringBefore(";"))
        listener.onNotificationRemoved(posted[11])
        assertEquals("Sender 11", WhatsAppListener.getRecent().first().sender)
    }

    @Test
    fun repliesThroughTheNotificationsReplyActionAndFeedsTheAi() {
        post(1, "Ali", "Where are you?")
        post(2, "Alina", "Call me")
        assertTrue(WhatsAppListener.replyTo("ali", "On my way"))
        assertTrue(WhatsAppListener.replyTo("lin", "Later"))
        assertFalse(WhatsAppListener.replyTo("Zed", "Hi"))
        assertEquals(listOf("On my way", "Later"), repliesSent())
        val activity = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        assertEquals("Recent WhatsApp messages:\nAlina: Call me; Ali: Where are you?",
            com.callevik.aiassistant.commands.CommandRegistry(activity).execute("read_whatsapp", org.json.JSONObject()))
    }

    @Test
    fun autoReplyAfterTheSetDelayWhileTheMessageIsStillUnread() {
        val server = server(chatAnswer("""{"action":"chat","reply":"Haan. Theek hai! Kal milte."}"""),
            chatAnswer("""{"error":"quota exceeded"}"""))
        activated(server.url("/").toString()).apply { autoReplyEnabled = true; autoReplyDelayMinutes = 0 }
        assertEquals(1, Prefs(app).autoReplyDelayMinutes)
        post(1, "Ali", "Free tonight?")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertEquals(0, server.requestCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitUntil { repliesSent().isNotEmpty() }
        assertEquals(listOf("Haan. Theek hai!"), repliesSent())
        assertTrue(server.bodies("/api/chat.php").single().contains("Free tonight?"))
        // An answer without a reply field sends the fixed reply, not the answer itself.
        post(2, "Sara", "Lunch?")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        waitUntil { repliesSent().size == 2 }
        assertEquals("Acha, dekhta hun. Thori der me reply karta hun.", repliesSent()[1])
    }

    @Test
    fun noAutoReplyWhenItIsOffOrTheMessageWasRead() {
        val server = server()
        activated(server.url("/").toString())
        post(1, "Ali", "Free tonight?")
        Prefs(app).autoReplyEnabled = true
        post(2, "Sara", "Lunch?")
        listener.onNotificationRemoved(posted[1])
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        post(3, "Bilal", "Movie?")
        Prefs(app).autoReplyEnabled = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        Thread.sleep(200)
        assertEquals(0, server.requestCount)
    }
}
