/*
 * Drives the chat feature in Robolectric against the chat server at app-home.example, with a
 * second WebSocket client, the peer, that records every frame it receives. Each test first resets
 * process-wide state in setUp, then uses Host to click through MainActivity, pump the main looper
 * and run started services until a condition holds or 30 s pass. The tests cover history and live
 * messages on screen, sending and renaming, the digest notification and background listening, the
 * session's stop/start ordering, and the FlashbackChatApi helpers.
 */
package com.sellavik.client

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * A per-run number taken from the clock, so texts left on the server by other runs can't
     * satisfy this run's checks.
     */
    private val tag = System.nanoTime() % 100_000
    private val peerNick = "Peer$tag"
    /**
     * Written from OkHttp's listener thread while the test thread reads it, hence a copy-on-write
     * list.
     */
    private val heard = CopyOnWriteArrayList<String>()
    private lateinit var peer: WebSocket

    @Before
    fun setUp() {
        // Each test stands for a new process: androidx.startup (which attaches the process lifecycle to
        // this test's app), the process lifecycle's counters and the chat session start afresh.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Set back to the counters of a process with no started activity, so the tests' activity
        // starts and stops move the process lifecycle as in a fresh process.
        val plo = ProcessLifecycleOwner.get()
        mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)
            .forEach { (k, v) -> plo.javaClass.getDeclaredField(k).apply { isAccessible = true }.set(plo, v) }
        // Stop any session still running, then clear the singleton so FlashbackChatSession.get
        // builds a new one.
        FlashbackChatSession.peek()?.stop()
        FlashbackChatSession::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Host.boot()
        // A second client of the chat stand-in.
        val request = Request.Builder().url("wss://app-home.example/chat/ws?nick=$peerNick").build()
        peer = OkHttpClient().newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { heard += text }
        })
        // Joined so the peer hears what the app sends to #flashback.
        peer.send("""{"type":"join","channel":"flashback"}""")
    }

    @After
    fun tearDown() { peer.close(1000, null) }

    private fun say(channel: String, text: String) =
        peer.send(JSONObject().put("type", "privmsg").put("channel", channel).put("text", text).toString())

    /**
     * Frames are raw JSON, so the check is a substring match over every frame heard.
     */
    private fun peerHeard(text: String) = Host.idleUntil { heard.any { text in it } }

    /**
     * Takes the text field to be the first child of the button's parent row; another layout makes
     * this cast fail.
     */
    private fun field(root: View, button: String) = (Host.find(root, button)!!.parent as ViewGroup).getChildAt(0) as EditText

    @Test
    fun chatShowsHistoryAndLiveMessagesSendsAndRenames() {
        // Sent and confirmed before the activity exists, so it must appear on screen as history
        // rather than as a live message.
        say("flashback", "before $tag")
        assertTrue(peerHeard("before $tag"))
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        Host.click(root, "Chat")
        assertTrue(Host.idleUntil { Host.texts(root).containsAll(listOf("Connected to app-home.example", "$peerNick: before $tag")) })
        say("flashback", "live $tag")
        assertTrue(Host.idleUntil { "$peerNick: live $tag" in Host.texts(root) })
        field(root, "Send").setText("hello from the app $tag")
        Host.click(root, "Send")
        assertTrue(peerHeard("hello from the app $tag"))
        field(root, "Rename").setText("Tester$tag")
        Host.click(root, "Rename")
        // The rename counts as sent once the quoted new nick shows up in any frame the peer heard.
        assertTrue(peerHeard("\"Tester$tag\""))
    }

    @Test
    fun notifyChannelRaisesDigestThatOpensChatAndBackgroundListens() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val root = controller.get().window.decorView
        Host.click(root, "Chat")
        assertTrue(Host.idleUntil { Host.find(root, "Listen in background") != null })
        val notify = Host.find(root, "Listen in background")!!.parent as ViewGroup
        // In the row holding the toggle, pick #help and turn on background listening, then leave
        // Chat so the ping arrives while the channel isn't shown.
        Host.click(notify, "#help")
        Host.click(notify, "Listen in background")
        Host.click(root, "Library")
        say("help", "ping $tag")
        val manager = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        assertTrue(Host.idleUntil { manager.getNotification(FlashbackChatNotifier.NOTIFICATION_ID) != null })
        val digest = manager.getNotification(FlashbackChatNotifier.NOTIFICATION_ID)
        assertEquals("Chat activity in #help", shadowOf(digest).contentTitle)
        assertEquals(0, digest.flags and Notification.FLAG_ONLY_ALERT_ONCE) // an alerting update sounds again
        // Delivering the digest's saved content intent to the running activity must bring chat
        // back open on #help.
        controller.newIntent(shadowOf(digest.contentIntent).savedIntent)
        assertTrue(Host.idleUntil { "[#help]" in Host.texts(root) })
        // Pausing and stopping puts the process in the background, which must start
        // ChatListenService; Host.service sees it only after runServices has created it.
        controller.pause().stop()
        assertTrue(Host.idleUntil { Host.service(ChatListenService::class.java) != null })
        // In the background the channel left open on screen notifies too.
        say("help", "away $tag")
        assertTrue(Host.idleUntil { manager.getNotification(FlashbackChatNotifier.NOTIFICATION_ID) != null })
    }

    @Test
    fun stopThenStartLeavesOneLiveConnection() {
        val session = FlashbackChatSession.get(Host.app, "https://app-home.example")
        val states = CopyOnWriteArrayList<String>()
        session.addListener(object : FlashbackChatSession.Listener {
            override fun onState(state: String) { states += state }
        })
        // First run: stopped while the nick is still being fetched, the session opens no socket.
        session.start()
        session.stop()
        assertTrue(Host.idleUntil(5_000) { FlashbackChatPrefs.nick(Host.app).isNotEmpty() })
        // The extra second gives any late socket time to open, which must not happen.
        Host.idle(1_000)
        assertFalse("open" in states)
        session.start()
        assertTrue(Host.idleUntil { "open" in states })
        // The first socket's close arrives after the second is made: it must not drop it.
        session.stop()
        session.start()
        assertTrue(Host.idleUntil { states.count { it == "open" } == 2 })
        // After the second open, 2 s more let the first socket's late close arrive before the
        // state is checked.
        Host.idle(2_000)
        assertTrue(session.isConnected())
        // A close wrongly applied to the new socket would leave a state after the final open.
        assertEquals(listOf("open", "stopped", "connecting", "open"), states.takeLast(4))
        session.stop()
    }

    @Test
    fun chatApiMends() {
        // wsUrl maps https to wss and http to ws, keeps the port, drops a trailing slash and
        // appends /chat/ws.
        assertEquals("wss://app-home.example/chat/ws", FlashbackChatApi.wsUrl("https://app-home.example/"))
        assertEquals("ws://host:8080/chat/ws", FlashbackChatApi.wsUrl("http://host:8080"))
        assertTrue(FlashbackChatApi.fetchHealth("https://app-home.example/"))
        // Trimmed, # dropped, lowercased, and characters other than letters, digits, _ and -
        // removed.
        assertEquals("fun_zone-2", FlashbackChatApi.normalizeChannel(" #Fun_Zone-2!? "))
        // The channel is normalized on parse too, so #Help reads as help.
        val msg = FlashbackChatApi.parseMessageObject(JSONObject("""{"id":"7","ts":"2024-01-01T00:00:00Z","channel":"#Help","nick":"n","text":"t"}"""))!!
        assertEquals(listOf("7", "2024-01-01T00:00:00Z", "help"), listOf(msg.id, msg.ts, msg.channel))
    }
}
