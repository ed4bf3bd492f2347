package com.sellavik.client

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.sellavik.client.FlashbackLobbyPlaylist.Decision
import com.sellavik.client.FlashbackLobbyPlaylist.HostState

/**
 * Lobby music player: the local playlist of the origin or a SomaFM station, per
 * [FlashbackLobbyPrefs.mode], with volume fades. Quiet in the theater and while the host is paused.
 */
class FlashbackLobbyAudio(private val context: Context, private val origin: String) {
    val main = Handler(Looper.getMainLooper())
    var player: MediaPlayer? = null
    var currentVol = 0f
    var fadeRunnable: Runnable? = null

    /** Caption of what plays: the local song's name or the radio station's title. */
    var nowPlaying: String = ""

    private var theater = false
    private var paused = false
    private var prepared = false

    /** Source that plays or is being loaded ("radio:<id>" / "local:<song>"); null when none. */
    private var playingKey: String? = null

    /** Bumped by each new load or stop, so a slower earlier load is dropped. */
    private var seq = 0
    private var queue: List<String> = emptyList()
    private var index = 0
    private var failures = 0
    private var looping = false
    private var station: String? = null
    private var targetVol = 0f
    private var fadeInMs = 1200L
    private var fadeOutMs = 800L

    fun refresh() {
        val mode = FlashbackLobbyPrefs.mode(context)
        val source = FlashbackLobbyPrefs.resolve(mode)
        if (source == null || (source.kind == FlashbackLobbyPrefs.Kind.RADIO && theater)) {
            fadeOut()
        } else if (source.kind == FlashbackLobbyPrefs.Kind.RADIO) {
            val key = "radio:${source.id}"
            val vol = FlashbackLobbyPrefs.volume(context)
            if (key == playingKey) return adjust(vol)
            val gen = ++seq
            playingKey = key
            Thread {
                val mirrors = SomaFm.resolveMirrors(source.id)
                main.post {
                    if (gen != seq) return@post
                    if (mirrors.isEmpty()) stopPlaying() else play(key, mirrors, source.label, false, vol, Decision("play"))
                }
            }.start()
        } else {
            // A radio station that still plays makes way for the local playlist.
            if (playingKey?.startsWith("radio:") == true) fadeOut()
            val gen = seq
            val host = HostState(mode, theater)
            Thread {
                val json = FlashbackLobbyPlaylist.fetchPlaylist(origin)
                // Without a playlist the decision still says fadeOut for the theater, and nothing to play.
                val d = try { FlashbackLobbyPlaylist.evaluate(json ?: "{}", host) } catch (_: Exception) { null }
                main.post { if (gen == seq && d != null) apply(d) }
            }.start()
        }
    }

    private fun apply(d: Decision) {
        val vol = FlashbackLobbyPrefs.volume(context) * d.volume
        val key = "local:${d.song}"
        when {
            d.action == "fadeOut" -> fadeOut()
            d.action != "play" || d.tracks.isEmpty() -> {}
            key == playingKey -> adjust(vol)
            else -> play(key, if (d.shuffle) FlashbackLobbyPlaylist.shuffle(d.tracks) else d.tracks, null, d.loop, vol, d)
        }
    }

    fun setTheater(theater: Boolean) {
        this.theater = theater
        refresh()
    }

    fun pause() {
        paused = true
        try { if (player?.isPlaying == true) player?.pause() } catch (_: Exception) {}
    }

    fun resume() {
        paused = false
        val mp = player
        if (mp != null && prepared && !theater && playingKey != null) {
            try { mp.start() } catch (_: Exception) {}
            currentVol = 0f
            fadeTo(targetVol, fadeInMs)
        }
        refresh()
    }

    private fun play(key: String, urls: List<String>, station: String?, loop: Boolean, vol: Float, d: Decision) {
        playingKey = key
        queue = urls
        this.station = station
        looping = loop
        targetVol = vol
        fadeInMs = d.fadeInMs.toLong()
        fadeOutMs = d.fadeOutMs.toLong()
        failures = 0
        prepare(0)
    }

    /** Prepares queue[i]; a source that fails to prepare moves on to the next one. */
    private fun prepare(i: Int) {
        releasePlayer()
        index = i
        val mp = MediaPlayer()
        player = mp
        nowPlaying = station ?: Uri.decode(queue[i].substringBefore('?').substringAfterLast('/').substringBeforeLast('.'))
        mp.setOnPreparedListener {
            if (player !== mp) return@setOnPreparedListener
            prepared = true
            failures = 0
            currentVol = 0f
            mp.setVolume(0f, 0f)
            if (!paused && !theater) {
                mp.start()
                fadeTo(targetVol, fadeInMs)
            }
        }
        mp.setOnErrorListener { _, _, _ -> if (player === mp) next(true); true }
        mp.setOnCompletionListener { if (player === mp) next(false) }
        try {
            mp.setDataSource(queue[i])
            mp.prepareAsync()
        } catch (_: Exception) {
            main.post { if (player === mp) next(true) }
        }
    }

    private fun next(failed: Boolean) {
        val n = index + 1
        when {
            failed && ++failures >= queue.size -> stopPlaying()
            n < queue.size -> prepare(n)
            looping -> prepare(0)
            // A local playlist without loop stays done; a radio stream that ended is tried again on refresh.
            station == null -> { releasePlayer(); nowPlaying = "" }
            else -> stopPlaying()
        }
    }

    private fun adjust(vol: Float) {
        targetVol = vol
        if (fadeRunnable == null && prepared) {
            currentVol = vol
            try { player?.setVolume(vol, vol) } catch (_: Exception) {}
        }
    }

    private fun fadeOut() {
        seq++
        playingKey = null
        nowPlaying = ""
        val mp = player ?: return
        fadeTo(0f, fadeOutMs) { if (player === mp) releasePlayer() }
    }

    private fun fadeTo(end: Float, durMs: Long, onDone: (() -> Unit)? = null) {
        fadeRunnable?.let { main.removeCallbacks(it) }
        val step = FadeStep(System.currentTimeMillis(), durMs.coerceAtLeast(1L), this, currentVol, end, onDone)
        fadeRunnable = step
        main.post(step)
    }

    private fun stopPlaying() {
        playingKey = null
        nowPlaying = ""
        releasePlayer()
    }

    private fun releasePlayer() {
        fadeRunnable?.let { main.removeCallbacks(it) }
        fadeRunnable = null
        prepared = false
        val mp = player ?: return
        player = null
        try { mp.release() } catch (_: Exception) {}
    }
}
