/*
 * Keeps one OkHttp WebSocket to the chat origin, reconnects with backoff, and fans server events
 * out to registered listeners. start sets the running flag. connect first resolves a nick, either
 * saved or fetched on a thread, and then opens the socket. Socket callbacks arrive on OkHttp
 * threads and post their work to the main looper. There handleEvent dispatches each event, and
 * syncJoins compares the wanted channels (the active channel plus the notify prefs) with the
 * joined set and sends join or part frames. When the current socket closes or fails, its joins are
 * cleared and a reconnect is scheduled.
 */
package com.sellavik.client

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Process-wide chat WebSocket shared by chat UI, channel notifications, and background listener. */
class FlashbackChatSession private constructor(
    private val appContext: Context,
    private val origin: String,
) {
    /**
     * Every method has an empty default, so implementers override only the events they need.
     */
    interface Listener {
        fun onState(state: String) {}
        fun onHello(nick: String) {}
        fun onNames(channel: String, names: List<String>) {}
        fun onJoin(channel: String, nick: String) {}
        fun onPart(channel: String, nick: String) {}
        fun onMessage(msg: FlashbackChatMessage) {}
        fun onTopic(channel: String, topic: String) {}
    }

    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<Listener>()
    /**
     * Channels joined on the current socket; cleared on open, close, failure and stop, because a
     * new socket starts with no joins.
     */
    private val joined = CopyOnWriteArraySet<String>()
    /**
     * Desired channels, rebuilt from scratch by refreshWantedJoins before each sync.
     */
    private val wantJoin = HashSet<String>()

    @Volatile
    private var socket: WebSocket? = null
    private val running = AtomicBoolean(false)

    @Volatile
    private var nick: String = ""

    @Volatile
    private var activeChannel: String = FlashbackChatApi.DEFAULT_CHANNEL

    @Volatile
    private var focusedChannel: String? = null

    @Volatile
    private var reconnectAttempt = 0

    /**
     * Ensures that at most one delayed reconnect is pending at a time.
     */
    private var reconnectPosted = false

    /**
     * A read timeout of 0 disables it, so an idle socket stays open; the 30-second pings keep the
     * connection alive.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun currentNick(): String = nick

    fun activeChannel(): String = activeChannel

    fun focusedChannel(): String? = focusedChannel

    fun setFocusedChannel(channel: String?) {
        focusedChannel = channel?.let { FlashbackChatApi.normalizeChannel(it) }
    }

    fun setActiveChannel(channel: String) {
        activeChannel = FlashbackChatApi.normalizeChannel(channel)
        syncJoins()
    }

    fun isConnected(): Boolean =
        socket != null && running.get()

    fun start() {
        // A second start while running only re-syncs joins and does not open another socket.
        if (!running.compareAndSet(false, true)) {
            refreshWantedJoins()
            syncJoins()
            return
        }
        // Resets the backoff so the first reconnect after a fresh start waits 1 second.
        reconnectAttempt = 0
        refreshWantedJoins()
        connect()
    }

    fun stop() {
        running.set(false)
        reconnectPosted = false
        // Drops the pending reconnect and any posted event or join-sync callbacks.
        main.removeCallbacksAndMessages(null)
        try {
            socket?.close(1000, "stop")
        } catch (_: Exception) {
        }
        // Because the socket is cleared here, its later onClosed fails the identity check, and no
        // reconnect is scheduled.
        socket = null
        joined.clear()
        emitState("stopped")
    }

    fun privmsg(channel: String, text: String) {
        val ch = FlashbackChatApi.normalizeChannel(channel)
        // Trims the text and caps it at 400 characters; blank text is dropped, and with no socket
        // the send does nothing.
        val body = text.trim().take(400)
        if (body.isEmpty()) return
        send(JSONObject().put("type", "privmsg").put("channel", ch).put("text", body))
    }

    fun changeNick(newNick: String) {
        // Caps the nick at 24 characters and ignores nicks shorter than 2. The nick is stored even
        // while offline, so onOpen sends it on the next connection.
        val next = newNick.trim().take(24)
        if (next.length < 2) return
        nick = next
        FlashbackChatPrefs.setNick(appContext, next)
        send(JSONObject().put("type", "nick").put("nick", next))
    }

    private fun refreshWantedJoins() {
        wantJoin.clear()
        wantJoin.add(FlashbackChatApi.normalizeChannel(activeChannel))
        wantJoin.addAll(FlashbackChatPrefs.notifyChannels(appContext))
    }

    private fun connect() {
        // Stops a delayed reconnect from running after stop().
        if (!running.get()) return
        emitState("connecting")
        ensureNickAsync {
            val request = Request.Builder().url(FlashbackChatApi.wsUrl(origin)).build()
            socket = client.newWebSocket(request, listener)
        }
    }

    private fun ensureNickAsync(then: () -> Unit) {
        val saved = FlashbackChatPrefs.nick(appContext)
        // A saved nick of at least 2 characters is used right away. Otherwise the name is fetched
        // on a background thread, falling back to a fixed name on any exception, and the
        // continuation is posted to main only if the session is still running.
        if (saved.length >= 2) {
            nick = saved
            then()
            return
        }
        Thread {
            val generated = try {
                FlashbackChatApi.fetchName(origin)
            } catch (_: Exception) {
                "Lobby-A1"
            }
            FlashbackChatPrefs.setNick(appContext, generated)
            nick = generated
            main.post { if (running.get()) then() }
        }.start()
    }

    private fun handleEvent(type: String, o: JSONObject) {
        when (type) {
            "open", "pong" -> {}
            "hello", "nick" -> {
                // A nick assigned by the server replaces the local one and is persisted; blank
                // values are ignored.
                val handle = o.optString("nick")
                if (handle.isNotBlank()) {
                    nick = handle
                    FlashbackChatPrefs.setNick(appContext, handle)
                    listeners.forEach { it.onHello(handle) }
                }
            }
            "names" -> {
                val ch = FlashbackChatApi.normalizeChannel(o.optString("channel"))
                val arr = o.optJSONArray("names")
                val names = mutableListOf<String>()
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        names.add(arr.optString(i))
                    }
                }
                listeners.forEach { it.onNames(ch, names) }
            }
            "join" -> {
                val ch = FlashbackChatApi.normalizeChannel(o.optString("channel"))
                val handle = o.optString("nick")
                listeners.forEach { it.onJoin(ch, handle) }
            }
            "part" -> {
                val ch = FlashbackChatApi.normalizeChannel(o.optString("channel"))
                val handle = o.optString("nick")
                listeners.forEach { it.onPart(ch, handle) }
            }
            "topic" -> {
                val ch = FlashbackChatApi.normalizeChannel(o.optString("channel"))
                listeners.forEach { it.onTopic(ch, o.optString("topic")) }
            }
            "message" -> {
                // Messages that cannot be parsed are dropped before listeners or notifications see
                // them.
                val msg = FlashbackChatApi.parseMessageObject(o) ?: return
                listeners.forEach { it.onMessage(msg) }
                maybeNotify(msg)
            }
            "close" -> {}
            "error" -> {}
            "notice" -> {}
            "disconnected" -> {}
        }
    }

    private fun maybeNotify(msg: FlashbackChatMessage) {
        // No notification for local messages, for the user's own nick (case-insensitive), for
        // channels outside the notify prefs, or for the channel focused in the UI.
        if (msg.local) return
        if (msg.nick.isNotBlank() && msg.nick.equals(nick, ignoreCase = true)) return
        val notifySet = FlashbackChatPrefs.notifyChannels(appContext)
        if (msg.channel !in notifySet) return
        val focused = focusedChannel
        if (focused != null && focused == msg.channel) return
        FlashbackChatNotifier.onIncoming(appContext, msg)
    }

    private fun syncJoins() {
        refreshWantedJoins()
        // With no socket, only the wanted set is refreshed; onOpen syncs joins later.
        val ws = socket ?: return
        // Example: wanted {a, b} and joined {b, c} gives join {a} and part {c}, leaving joined as
        // {a, b}.
        val toJoin = wantJoin - joined
        val toPart = joined - wantJoin
        toPart.forEach { ch ->
            send(JSONObject().put("type", "part").put("channel", ch), ws)
            joined.remove(ch)
        }
        toJoin.forEach { ch ->
            send(JSONObject().put("type", "join").put("channel", ch), ws)
            joined.add(ch)
        }
    }

    fun refreshJoinsFromPrefs() {
        syncJoins()
    }

    /**
     * The default argument reads the socket at call time; syncJoins passes one captured socket so
     * all frames in a pass go to the same connection. Send exceptions are swallowed.
     */
    private fun send(obj: JSONObject, ws: WebSocket? = socket) {
        ws?.let {
            try {
                it.send(obj.toString())
            } catch (_: Exception) {
            }
        }
    }

    private fun scheduleReconnect() {
        if (!running.get() || reconnectPosted) return
        reconnectPosted = true
        // The delay doubles per attempt: 1000, 2000, 4000, 8000, 16000 ms, then 32000 capped to
        // 30000 from attempt 5 on.
        val delay = (1000L shl reconnectAttempt.coerceAtMost(5)).coerceAtMost(30_000L)
        reconnectAttempt++
        main.postDelayed({
            reconnectPosted = false
            // Skips the reconnect if a socket already exists by the time the delay fires.
            if (running.get() && socket == null) {
                connect()
            }
        }, delay)
    }

    private fun emitState(state: String) {
        listeners.forEach { it.onState(state) }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A new connection resets the backoff, clears the join state and re-sends the nick;
            // joins are synced on the main thread.
            reconnectAttempt = 0
            joined.clear()
            if (nick.isNotBlank()) {
                send(JSONObject().put("type", "nick").put("nick", nick))
            }
            main.post {
                emitState("open")
                refreshWantedJoins()
                syncJoins()
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val (type, o) = FlashbackChatApi.parseWsEvent(text) ?: return
            // Handling is posted to main, so listener callbacks and join state changes for server
            // events happen on the main looper.
            main.post { handleEvent(type, o) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoes the close to finish the handshake, which leads to onClosed.
            webSocket.close(code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // A socket already replaced by stop() or a new start() leaves the current one alone.
            if (socket !== webSocket) return
            socket = null
            joined.clear()
            main.post {
                emitState("closed")
                scheduleReconnect()
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "chat ws failure: ${t.message}")
            // Same identity check as in onClosed: a failure of a replaced socket is logged but
            // changes nothing.
            if (socket !== webSocket) return
            socket = null
            joined.clear()
            main.post {
                emitState("error")
                scheduleReconnect()
            }
        }
    }

    companion object {
        private const val TAG = "FlashbackChat"

        @Volatile
        private var instance: FlashbackChatSession? = null

        /**
         * Double-checked locking creates one instance. The context and origin of the first call
         * are kept, and later origin arguments are ignored.
         */
        fun get(context: Context, origin: String): FlashbackChatSession {
            instance?.let { return it }
            synchronized(this) {
                instance?.let { return it }
                return FlashbackChatSession(
                    context.applicationContext,
                    origin.trim().trimEnd('/'),
                ).also { instance = it }
            }
        }

        /**
         * Returns null until get has created the instance; it never creates one itself.
         */
        fun peek(): FlashbackChatSession? = instance
    }
}
