/*
 * A full-screen Media3 video view whose playback, volume, seeking and subtitles are driven by JSON
 * props pushed through bindProps, plus a bindSrc shortcut that builds minimal props itself. Each
 * new resolved source URL loads a media item, preferring a finished local copy, and resets
 * per-source subtitle auto-selection. Player listener callbacks and a 250 ms timer fire
 * RelayRuntime handlers whose ids are read from the latest props, then call the render callback
 * when the runtime asks for one. Failures show an error card over the player unless a fallback URL
 * is supplied. Once releasePlayer has run, the released flag makes the public entry points and
 * listener callbacks do nothing.
 */
package com.galvario.relayruntime.demo

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.session.MediaSession
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TrackSelectionDialogBuilder

import com.galvario.relayruntime.RelayRuntime
import com.sellavik.client.FlashbackFocus
import com.sellavik.client.FlashbackSubtitlePrefs
import com.sellavik.client.FlashbackSubtitles
import com.sellavik.client.MovieDownloadService

import java.io.File

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

/**
 * Media3 video surface driven by JSON props.
 *
 * Playback policy:
 *  - `autoPlay` sets `playWhenReady` and starts playback right after
 *    `prepare()`.
 *  - `command`/`commandSeq`/`commandArg` are an imperative bridge for
 *    handler-driven control (play, pause, seek). Each command fires once
 *    and is keyed off `commandSeq` so re-binding the same props doesn't
 *    re-issue.
 *  - A change in the `playing` prop drives `pause()`/`play()`.
 */
class RelayVideoPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * Built once in init and released only by releasePlayer; the view, the session and every prop
     * path act on this one instance.
     */
    private val player: ExoPlayer
    private var mediaSession: MediaSession? = null
    private val playerView: PlayerView
    private val errorOverlay: FrameLayout
    private val errorTitle: TextView
    private val errorBody: TextView
    private val openExternalBtn: Button
    private val getVlcBtn: Button
    /**
     * Resolved URL of the current media, compared against incoming props to decide whether to
     * reload; save, open-externally and fallback also read it.
     */
    private var boundSrc: String? = null
    /**
     * Holds the URL that subtitle auto-selection already ran for, so it runs once per source;
     * cleared whenever a new source is bound.
     */
    private var autoSubsAppliedFor: String? = null
    /**
     * Lets the controller visibility listener show the save chip only while it is wanted.
     */
    private var saveChromeWanted = false
    private val saveChrome: LinearLayout
    /**
     * Starts at -1, so a commandSeq of -1 never fires; any other new value fires its command once.
     */
    private var lastCommandSeq: Long = -1L
    /**
     * Last currentTime that caused a seek, used for the 0.25 s threshold in bindProps.
     */
    private var lastSeekProp: Double? = null
    /**
     * Last seen `playing` value, so play()/pause() run only when it changes.
     */
    private var lastPlayingProp: Boolean? = null
    /**
     * Last seen `autoPlay` value; set both on source load and in the trailing autoPlay check so
     * the same value does not act twice.
     */
    private var lastAutoPlayProp: Boolean? = null
    /**
     * Latest props object; handler ids are looked up here each time an event fires, so rebinding
     * swaps handlers without re-registering listeners.
     */
    private var propsRef: JSONObject? = null
    private var onRenderRequested: (() -> Unit)? = null
    /**
     * Ticks every 250 ms while attached; it stops rescheduling itself when there are no props or
     * no onTimeUpdate object, and restarts only on the next attach.
     */
    private val timeRunnable = object : Runnable {
        override fun run() {
            if (!isAttachedToWindow) return
            val p = propsRef ?: return
            val handlerJson = p.optJSONObject("onTimeUpdate") ?: return
            val id = handlerJson.optInt("value", 0)
            if (id <= 0) {
                // Re-check the prop later in case the binding just landed.
                postDelayed(this, 250L)
                return
            }
            try {
                // A handler that throws is logged and the tick still reschedules, so one failure
                // does not end time updates.
                RelayRuntime.invokeHandler(id)
                if (RelayRuntime.consumeRenderRequested()) {
                    onRenderRequested?.invoke()
                }
            } catch (e: Exception) {
                Log.w(TAG, "onTimeUpdate failed", e)
            }
            postDelayed(this, 250L)
        }
    }

    /** Show the in-app error card for the given kind. */
    fun showSimulatedError(kind: PlaybackErrors.Kind = PlaybackErrors.Kind.DECODER) {
        showPlaybackError(PlaybackErrors.messageFor(kind))
    }

    /** Bind a streaming URL + subtitle JSON without a full props object. */
    fun bindSrc(src: String, autoPlay: Boolean = true, subtitlesJson: String? = null) {
        // The chip is hidden here even if saveChromeWanted is set; the controller listener shows
        // it again on the next controller appearance.
        saveChrome.visibility = GONE
        val props = JSONObject()
            .put("src", src)
            .put("controls", true)
            .put("autoPlay", autoPlay)
        // An empty array string is treated like no subtitles, so no sidecar list is parsed.
        if (!subtitlesJson.isNullOrBlank() && subtitlesJson != "[]") {
            props.put("subtitlesJson", subtitlesJson)
        }
        // An empty render callback: handlers fired for this binding cannot trigger a re-render.
        bindProps(props) { }
    }

    /** Show or hide the Save offline chip. */
    fun setSaveChromeVisible(visible: Boolean) {
        saveChromeWanted = visible
        // Also applied immediately, independent of whether the controller is currently showing.
        saveChrome.visibility = if (visible) VISIBLE else GONE
    }

    /** Runs the Save offline confirm flow. */
    fun promptSaveOffline() {
        if (released) return
        confirmSave()
    }

    /**
     * Only counts sidecar entries in subtitlesJson, not text tracks embedded in the media; an
     * unparsable string yields false.
     */
    fun hasSubtitleTracks(): Boolean {
        val p = propsRef ?: return false
        val json = propString(p, "subtitlesJson") ?: return false
        return try { JSONArray(json).length() > 0 } catch (e: Exception) { false }
    }

    fun showSubtitlePicker() {
        if (released) return
        try {
            // Media3 dialog over the player's text tracks with a disable option and one track at a
            // time; built against the live player, so it reflects its current tracks.
            val dialog = TrackSelectionDialogBuilder(
                context,
                "Subtitles",
                player,
                C.TRACK_TYPE_TEXT,
            )
                .setShowDisableOption(true)
                .setAllowAdaptiveSelections(false)
                .build()
            dialog.show()
        } catch (e: Exception) {
            Log.w(TAG, "subtitle picker failed", e)
            Toast.makeText(context, "Subtitles unavailable", Toast.LENGTH_SHORT).show()
        }
    }

    fun showController() {
        if (released) return
        try {
            playerView.showController()
        } catch (e: Exception) {}
    }

    fun requestPlayerFocus() {
        if (released) return
        FlashbackFocus.seedFocus(playerView)
    }

    private fun showPlaybackError(msg: PlaybackErrors.Message) {
        try {
            // Paused first so audio does not keep running under the card; a player that throws
            // here is ignored.
            player.pause()
        } catch (e: Exception) {}
        // The controller is turned off so it does not draw or take keys over the error card;
        // hidePlaybackError turns it back on.
        playerView.useController = false
        errorTitle.text = msg.title
        errorBody.text = msg.body
        openExternalBtn.text = msg.primaryAction
        getVlcBtn.text = msg.secondaryAction
        errorOverlay.visibility = VISIBLE
        errorOverlay.bringToFront()
        // Focus moves to the primary button so D-pad users land on the card's action.
        FlashbackFocus.seedFocus(openExternalBtn)
    }

    private fun hidePlaybackError() {
        errorOverlay.visibility = GONE
        playerView.useController = true
    }

    private fun openBoundExternally() {
        // Without a bound URL the button does nothing; a false return from the open call shows a
        // short toast.
        val url = boundSrc ?: return
        val ctx = context
        if (!ExternalMediaIntents.open(ctx, url)) {
            Toast.makeText(ctx, PlaybackErrors.shortNoHandlerToast(), Toast.LENGTH_SHORT).show()
        }
    }

    private fun confirmSave() {
        val url = boundSrc ?: return
        val existing = MovieDownloadService.fileFor(context, url)
        // A sibling file with a .done suffix marks a finished download; the same marker gates
        // local playback in bindProps.
        if (File("${existing.path}.done").isFile) {
            Toast.makeText(context, "Already saved on this device", Toast.LENGTH_SHORT).show()
            return
        }
        // Probing the length and free space runs off the main thread; the dialog is built back on
        // it via post.
        Thread {
            val total = MovieDownloadService.probeLength(url)
            val free = MovieDownloadService.freeBytes(context)
            val sizeLabel = when {
                total != null && total > 0 -> formatBytes(total)
                else -> "unknown size"
            }
            val freeLabel = formatBytes(free)
            // An unknown or non-positive size counts as fitting; otherwise free space must be
            // strictly larger, e.g. 3 GB free for a 2 GB file fits, exactly 2 GB free does not.
            val fits = total == null || total <= 0 || free > total
            post {
                val msg = buildString {
                    append("This file is ").append(sizeLabel).append(". About ")
                    append(freeLabel).append(" is free in this app’s private storage. ")
                    append("The copy stays until you delete it or clear the app’s data.")
                }
                val dialog = AlertDialog.Builder(context)
                    .setTitle("Save offline")
                    .setMessage(msg)
                    .setPositiveButton(if (fits) "Save" else "Not enough space", null)
                    .setNegativeButton("Cancel", null)
                    .create()
                // The positive button exists only after show, so its click handler is replaced
                // here; when the file does not fit the button only closes the dialog.
                dialog.setOnShowListener {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        if (!fits) {
                            dialog.dismiss()
                            return@setOnClickListener
                        }
                        val intent = Intent(context, MovieDownloadService::class.java)
                            .putExtra("url", url)
                        // From Android O on, a background-started service must be started as a
                        // foreground service.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(intent)
                        } else {
                            context.startService(intent)
                        }
                        dialog.dismiss()
                    }
                }
                dialog.show()
            }
        }.start()
    }

    private fun formatBytes(n: Long): String {
        // Binary units: 1536 gives 1.5 KB, 5,368,709,120 gives 5.00 GB; values under 1024 print as
        // whole bytes.
        if (n < 1024) return "$n B"
        val kb = n / 1024.0
        if (kb < 1024) return String.format("%.1f KB", kb)
        val mb = kb / 1024.0
        if (mb < 1024) return String.format("%.1f MB", mb)
        return String.format("%.2f GB", mb / 1024.0)
    }

    /**
     * Truncates rather than rounds: at density 2.625, dp(8) is 21.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    init {
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()
        // Buffers 50–120 s ahead, starts after 2.5 s and resumes after a rebuffer with 8 s; time
        // thresholds win over the byte limit.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs = */ 50_000,
                /* maxBufferMs = */ 120_000,
                /* bufferForPlaybackMs = */ 2_500,
                /* bufferForPlaybackAfterRebufferMs = */ 8_000,
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
        // With audio focus handled, other apps' audio ducks or pauses this player; becoming-noisy
        // pauses it when headphones are unplugged.
        player = ExoPlayer.Builder(context)
            .setAudioAttributes(audioAttrs, /* handleAudioFocus = */ true)
            .setHandleAudioBecomingNoisy(true)
            .setLoadControl(loadControl)
            .build()
        // A session failure is logged and playback proceeds without one; mediaSession then stays
        // null.
        try {
            mediaSession = MediaSession.Builder(context, player).build()
        } catch (e: Exception) {
            Log.w(TAG, "MediaSession unavailable", e)
        }
        playerView = PlayerView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            )
            useController = true
            isFocusable = true
            isFocusableInTouchMode = true
            // The controller auto-hides after 3.5 s, which also hides the save chip through the
            // visibility listener.
            controllerShowTimeoutMs = 3500
            controllerHideOnTouch = true
            setShowSubtitleButton(true)
            setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
            keepScreenOn = true
            setPlayer(this@RelayVideoPlayerView.player)
        }
        // Runs before the view is added; it only changes anything on TV or wide screens.
        styleSubtitleView(playerView)
        addView(playerView)

        saveChrome = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.END,
            ).apply {
                topMargin = dp(8)
                marginEnd = dp(8)
            }
            visibility = GONE
        }
        val saveLabel = TextView(context).apply {
            text = "Save offline"
            setTextColor(Color.parseColor("#f5e6be"))
            textSize = 13f
            setPadding(dp(10), dp(6), dp(10), dp(6))
            includeFontPadding = false
            setOnClickListener { confirmSave() }
        }
        FlashbackFocus.decorate(saveLabel, FlashbackFocus.Style.CHIP, "Save offline")
        saveChrome.addView(saveLabel)
        addView(saveChrome)
        // Keeps the save chip in step with the controller and forwards the visibility to
        // onControllerVisibilityChanged.
        playerView.setControllerVisibilityListener(
            PlayerView.ControllerVisibilityListener { visibility ->
                val show = visibility == VISIBLE
                if (saveChromeWanted) {
                    saveChrome.visibility = if (show) VISIBLE else GONE
                }
                onControllerVisibilityChanged?.invoke(show)
            },
        )

        errorTitle = TextView(context).apply {
            setTextColor(Color.parseColor("#e8c872"))
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, dp(8))
        }
        errorBody = TextView(context).apply {
            setTextColor(Color.parseColor("#f5e6be"))
            textSize = 15f
            setLineSpacing(0f, 1.25f)
            setPadding(0, 0, 0, dp(12))
        }
        // Both button labels start from the DECODER message and are overwritten by
        // showPlaybackError with the actual message's actions.
        openExternalBtn = Button(context).apply {
            text = PlaybackErrors.messageFor(PlaybackErrors.Kind.DECODER).primaryAction
            isAllCaps = false
            setOnClickListener { openBoundExternally() }
        }
        FlashbackFocus.decorate(
            openExternalBtn,
            FlashbackFocus.Style.PRIMARY,
            PlaybackErrors.messageFor(PlaybackErrors.Kind.DECODER).primaryAction,
        )
        // Opens a fixed store page through ExternalMediaIntents; its return value is not checked.
        getVlcBtn = Button(context).apply {
            text = PlaybackErrors.messageFor(PlaybackErrors.Kind.DECODER).secondaryAction
            isAllCaps = false
            setOnClickListener {
                ExternalMediaIntents.open(
                    context,
                    "https://play.google.com/store/apps/details?id=org.videolan.vlc",
                )
            }
        }
        FlashbackFocus.decorate(
            getVlcBtn,
            FlashbackFocus.Style.SECONDARY,
            PlaybackErrors.messageFor(PlaybackErrors.Kind.DECODER).secondaryAction,
        )
        val errorCard = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#2a1218"))
            setPadding(dp(16), dp(16), dp(16), dp(16))
            layoutParams = FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ).apply {
                marginStart = dp(16)
                marginEnd = dp(16)
            }
            addView(errorTitle)
            addView(errorBody)
            addView(openExternalBtn)
            addView(getVlcBtn)
        }
        // Clickable so taps on the dimmed backdrop do not reach the player underneath; the card
        // sits in a ScrollView so long text stays reachable on short screens.
        errorOverlay = FrameLayout(context).apply {
            visibility = GONE
            setBackgroundColor(Color.parseColor("#CC0d0505"))
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            )
            isClickable = true
            addView(ScrollView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER,
                )
                isFillViewport = false
                addView(errorCard)
            })
        }
        // Added last, so it stacks above the player and the chip; bringToFront in
        // showPlaybackError keeps it there.
        addView(errorOverlay)

        player.addListener(object : Player.Listener {
            // The screen stays on while playing or buffering, so a stall does not let the display
            // sleep.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (released) return
                // Shared across all instances; whichever view changes playing state last sets it.
                anyPlaying = isPlaying
                keepScreenOn = isPlaying || player.playbackState == Player.STATE_BUFFERING
                val state = player.playbackState
                Log.i(TAG, "isPlaying=$isPlaying state=$state ready=${player.playWhenReady}")
                // The boolean picks which handler fires: onPlay when true, onPause when false.
                invokeHandlerProp("onPlay", isPlaying)
                invokeHandlerProp("onPause", !isPlaying)
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (released) return
                val stateName = when (state) {
                    Player.STATE_IDLE -> "IDLE"
                    Player.STATE_BUFFERING -> "BUFFERING"
                    Player.STATE_READY -> "READY"
                    Player.STATE_ENDED -> "ENDED"
                    else -> "OTHER($state)"
                }
                Log.i(TAG, "state=$stateName playWhenReady=${player.playWhenReady} pos=${player.currentPosition}")
                // Tracks can be complete by READY without a separate tracks change, so
                // auto-selection is tried here too; its per-URL guard stops a second run.
                if (state == Player.STATE_READY) {
                    applySubtitleAutoSelect(player.currentTracks)
                }
                if (state == Player.STATE_ENDED) {
                    invokeHandlerProp("onEnded", true)
                }
            }

            override fun onTracksChanged(tracks: Tracks) {
                if (released) return
                applySubtitleAutoSelect(tracks)
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (released) return
                Log.i(TAG, "playWhenReady=$playWhenReady reason=$reason state=${player.playbackState}")
            }

            // The runtime's released flag is not checked here, unlike the other callbacks.
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "playback error code=${error.errorCode}", error)
                val msg = PlaybackErrors.classify(error.errorCode, error.message)
                // Only decoder and format failures ask for a fallback; network and other kinds go
                // straight to the error card.
                if (msg.kind == PlaybackErrors.Kind.DECODER || msg.kind == PlaybackErrors.Kind.FORMAT) {
                    val fallback = onRequestFallbackStream?.invoke(msg.kind)
                    // A blank answer or the same URL as now would not change anything, so the card
                    // is shown instead; a new URL is rebound keeping the current sidecar
                    // subtitles.
                    if (!fallback.isNullOrBlank() && fallback != boundSrc) {
                        Log.i(TAG, "falling back to lower rung after ${msg.kind}")
                        val subsJson = propsRef?.let { propString(it, "subtitlesJson") }
                        bindSrc(fallback, autoPlay = true, subtitlesJson = subsJson)
                        return
                    }
                }
                // Order matters for handlers: the card is up before onError runs, then the banner
                // callback gets the one-line summary.
                showPlaybackError(msg)
                invokeHandlerProp("onError", true)
                onPlaybackFailed?.invoke(msg.bannerLine())
            }
        })
    }

    /**
     * Called with true or false each time the Media3 controller shows or hides.
     */
    var onControllerVisibilityChanged: ((Boolean) -> Unit)? = null

    /** Called with a banner line when playback fails. */
    var onPlaybackFailed: ((String) -> Unit)? = null

    /** Asked for a different stream URL on decoder/format errors; null or blank means none. */
    var onRequestFallbackStream: ((PlaybackErrors.Kind) -> String?)? = null

    /**
     * Push freshly-bound props (URL, autoPlay, subtitles, commands).
     * `onRenderRequested` fires after a handler runs that requests a re-render.
     */
    fun bindProps(props: JSONObject, onRenderRequested: () -> Unit) {
        // After release the ExoPlayer cannot be used, so every prop is ignored.
        if (released) {
            Log.w(TAG, "bindProps ignored — player already released")
            return
        }
        // Stored first so handlers fired later in this call, such as onLoadedMetadata and
        // onSeeked, read the new ids and callback.
        this.onRenderRequested = onRenderRequested
        propsRef = props

        val controls = propBoolLoose(props, "controls")
        playerView.useController = controls ?: true

        // Loading happens only on a new resolved URL; rebinding the same src only reapplies
        // volume, rate, loop, playing, seek and commands.
        val src = RelayMediaUrls.resolve(propString(props, "src"))
        if (src != null && src != boundSrc) {
            boundSrc = src
            // Clearing this lets subtitle auto-selection run again for the new media.
            autoSubsAppliedFor = null
            Log.i(TAG, "bind src=$src")
            hidePlaybackError()
            val localCopy = MovieDownloadService.fileFor(context, src)
            // The local copy is used only when it is non-empty and its .done marker exists, so a
            // partly written file is streamed from the network instead.
            val mediaUri = if (localCopy.isFile && localCopy.length() > 0L &&
                File("${localCopy.path}.done").isFile
            ) {
                Uri.fromFile(localCopy)
            } else {
                Uri.parse(src)
            }
            val prefs = FlashbackSubtitlePrefs(context)
            val subtitles = subtitleConfigs(props, prefs.preferEnhanced)
            val item = MediaItem.Builder()
                .setUri(mediaUri)
                .setSubtitleConfigurations(subtitles)
                .apply {
                    // The container is guessed only for remote URLs containing .mkv, e.g. a path
                    // ending in film.mkv?token=x; local files are left to Media3 to detect.
                    if (mediaUri.scheme != "file" && looksLikeMatroska(src)) {
                        setMimeType(MimeTypes.VIDEO_MATROSKA)
                    }
                }
                .build()
            // Both branches reset language preferences so Media3 does not pick a text track by
            // language; applySubtitleAutoSelect later chooses explicitly.
            if (!prefs.autoEnable) {
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .setPreferredTextLanguage(null)
                    .setSelectUndeterminedTextLanguage(false)
                    .build()
            } else {
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setPreferredTextLanguage(null)
                    .setSelectUndeterminedTextLanguage(false)
                    .build()
            }
            // file:// (downloaded copy) uses setMediaItem directly; remote URLs
            // go through a progressive source backed by RangeEnforcingDataSource.
            if (mediaUri.scheme == "file") {
                player.setMediaItem(item)
            } else {
                val httpFactory = RangeEnforcingDataSource.Factory()
                player.setMediaSource(
                    ProgressiveMediaSource.Factory(httpFactory).createMediaSource(item),
                )
            }
            // A missing or non-boolean autoPlay counts as true; only an explicit false stops
            // automatic start.
            val autoPlay = propBoolLoose(props, "autoPlay") != false
            // Records the raw value, possibly null, so the autoPlay check at the end of this call
            // sees no change for the same props.
            lastAutoPlayProp = propBoolLoose(props, "autoPlay")
            player.playWhenReady = autoPlay
            player.prepare()
            if (autoPlay) {
                player.play()
                // Re-assert playback if playWhenReady was cleared shortly after prepare.
                postDelayed({
                    if (!released && autoPlay && !player.playWhenReady) {
                        // Skipped if another source was bound within the 400 ms, so the retry
                        // never restarts a newer item.
                        if (boundSrc == src) {
                            Log.w(TAG, "playWhenReady cleared after prepare — retrying play()")
                            player.playWhenReady = true
                            player.play()
                        }
                    }
                }, 400L)
            }
            Log.i(TAG, "prepared autoplay=$autoPlay playWhenReady=${player.playWhenReady}")
            // Fires as soon as the item is prepared, not when Media3 reports metadata.
            invokeHandlerProp("onLoadedMetadata", true)
        }

        // An explicit muted=false with no volume restores full volume only if it was at zero, so
        // an earlier non-zero volume is kept.
        val muted = propBoolLoose(props, "muted")
        if (muted != null) {
            if (muted) {
                player.volume = 0f
            } else {
                val v = propNumber(props, "volume")
                if (v != null) player.volume = v.toFloat().coerceIn(0f, 1f)
                else if (player.volume == 0f) player.volume = 1f
            }
        } else {
            propNumber(props, "volume")?.let {
                player.volume = it.toFloat().coerceIn(0f, 1f)
            }
        }

        // Passed straight to the player with no range check.
        propNumber(props, "playbackRate")?.let {
            player.setPlaybackSpeed(it.toFloat())
        }

        // True repeats the current item; false turns repeat off; absent leaves the mode as it was.
        propBoolLoose(props, "loop")?.let {
            player.repeatMode =
                if (it) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        }

        // `playing` drives play()/pause() only when the prop changes value.
        val playingNow = propBoolLoose(props, "playing")
        // Absent `playing` never resets the remembered value, so e.g. true, absent, true triggers
        // play() only once.
        if (playingNow != null && playingNow != lastPlayingProp) {
            lastPlayingProp = playingNow
            if (playingNow) player.play() else player.pause()
        }

        // Only seek when `currentTime` differs from the last pushed value
        // by more than 0.25 s.
        propNumber(props, "currentTime")?.let { t ->
            val last = lastSeekProp
            // With a last seek at 10.0 s, 10.2 is ignored and 10.3 seeks to 10300 ms; the first
            // currentTime always seeks.
            if (last == null || abs(t - last) > 0.25) {
                lastSeekProp = t
                player.seekTo((t * 1000).toLong())
                invokeHandlerProp("onSeeked", true)
            }
        }

        val cmdSeq = propNumber(props, "commandSeq")?.toLong()
        val cmd = propNumber(props, "command")?.toInt()
        val cmdArg = propNumber(props, "commandArg")
        // A command without commandSeq never runs; an unknown command code still consumes its
        // sequence number.
        if (cmdSeq != null && cmdSeq != lastCommandSeq) {
            lastCommandSeq = cmdSeq
            when (cmd) {
                CMD_PLAY -> player.play()
                CMD_PAUSE -> player.pause()
                CMD_SEEK -> cmdArg?.let { player.seekTo((it * 1000).toLong()) }
            }
        }

        // Keep playWhenReady in line with the `autoPlay` prop.
        val autoPlay = propBoolLoose(props, "autoPlay")
        // Acts only on a change of value, like `playing`: a new explicit true restarts playback
        // when it is paused, a new explicit false holds it paused, and an absent or unchanged prop
        // leaves it as is, so pauses and plays from commands or the controller stand.
        if (autoPlay != null && autoPlay != lastAutoPlayProp) {
            // Remembered before acting, so the same value on later binds is a no-op.
            lastAutoPlayProp = autoPlay
            if (autoPlay && !player.playWhenReady) {
                Log.i(TAG, "re-assert playWhenReady after props")
                player.playWhenReady = true
                player.play()
            } else if (!autoPlay) {
                player.playWhenReady = false
            }
        }
    }

    /**
     * Time updates run only while attached and not released.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!released) startTimeUpdates()
    }

    /**
     * Clears the shared playing flag even if another attached instance is still playing.
     */
    override fun onDetachedFromWindow() {
        stopTimeUpdates()
        anyPlaying = false
        super.onDetachedFromWindow()
    }

    /** Set once [releasePlayer] has run; releasePlayer is idempotent. */
    @Volatile var released = false

    fun releasePlayer() {
        if (released) return
        // Set before any teardown so listener callbacks and bindProps arriving during release do
        // nothing.
        released = true
        stopTimeUpdates()
        anyPlaying = false
        // The view is detached from the player before the session and player are released; each
        // step swallows its own exception so the rest still runs.
        try { playerView.player = null } catch (e: Exception) {}
        try { mediaSession?.release() } catch (e: Exception) {}
        mediaSession = null
        try { player.release() } catch (e: Exception) {}
    }

    private fun startTimeUpdates() {
        // Removing first keeps a single pending tick even when attach happens repeatedly.
        removeCallbacks(timeRunnable)
        postDelayed(timeRunnable, 250L)
    }

    private fun stopTimeUpdates() {
        removeCallbacks(timeRunnable)
    }

    /**
     * Looks the handler id up in the current props at fire time; a missing object or an id of zero
     * or less skips it, and exceptions are logged rather than rethrown.
     */
    private fun invokeHandlerProp(name: String, condition: Boolean) {
        if (!condition) return
        val p = propsRef ?: return
        val handlerJson = p.optJSONObject(name) ?: return
        val id = handlerJson.optInt("value", 0)
        if (id <= 0) return
        try {
            RelayRuntime.invokeHandler(id)
            if (RelayRuntime.consumeRenderRequested()) {
                onRenderRequested?.invoke()
            }
        } catch (e: Exception) {
            Log.w(TAG, "$name handler failed", e)
        }
    }

    private fun subtitleConfigs(
        props: JSONObject,
        preferEnhanced: Boolean,
    ): List<MediaItem.SubtitleConfiguration> {
        // Without subtitlesJson no sidecars are attached; the same happens when parsing throws.
        val json = propString(props, "subtitlesJson") ?: return emptyList()
        // Falls back to the already bound URL when these props carry no src.
        val watchUrl = RelayMediaUrls.resolve(propString(props, "src")) ?: boundSrc
        try {
            val arr = JSONArray(json)
            val rows = ArrayList<Pair<String?, MediaItem.SubtitleConfiguration.Builder>>()
            val labels = ArrayList<String>()
            for (i in 0 until arr.length()) {
                // Entries that are not objects or whose src does not resolve are skipped without
                // affecting the rest.
                val o = arr.optJSONObject(i) ?: continue
                val src = RelayMediaUrls.resolve(o.optString("src")) ?: continue
                // A blank label defaults to English, and that label is what keepSidecarForSrc and
                // preferredIndex see.
                val label = o.optString("label").ifBlank { "English" }
                if (!FlashbackSubtitles.keepSidecarForSrc(watchUrl, label, src)) continue
                // MIME comes from the URL suffix: .srt is SubRip, .vtt and anything else are
                // WebVTT.
                val mime = when {
                    src.endsWith(".vtt", ignoreCase = true) -> MimeTypes.TEXT_VTT
                    src.endsWith(".srt", ignoreCase = true) -> MimeTypes.APPLICATION_SUBRIP
                    else -> MimeTypes.TEXT_VTT
                }
                labels.add(label)
                rows.add(
                    label to MediaItem.SubtitleConfiguration.Builder(Uri.parse(src))
                        .setMimeType(mime)
                        .setLabel(label)
                        .apply { o.optString("lang").takeIf { it.isNotEmpty() }?.let { setLanguage(it) } },
                )
            }
            // Indices line up with rows because labels and rows are appended together; a negative
            // result leaves every row without a default flag.
            val preferredIdx = FlashbackSubtitles.preferredIndex(labels, preferEnhanced)
            // The first element of each pair is discarded; only the builder is used.
            return rows.mapIndexed { idx, (_, builder) ->
                if (preferredIdx >= 0 && idx == preferredIdx) {
                    builder.setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                }
                builder.build()
            }
        } catch (e: Exception) {
            Log.w(TAG, "subtitlesJson parse failed", e)
            return emptyList()
        }
    }

    private fun styleSubtitleView(pv: PlayerView) {
        // Nothing to style when the PlayerView has no subtitle view.
        val sv = pv.subtitleView ?: return
        // Large screens (TV or at least 900dp wide): larger white captions with a black outline.
        val isTv = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK) ==
            android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
        // Phones and tablets under 900 dp wide keep the default caption style.
        if (!isTv && resources.configuration.screenWidthDp < 900) return
        try {
            // Embedded sizes are ignored so every caption uses the fixed 28 sp.
            sv.setApplyEmbeddedFontSizes(false)
            sv.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
            sv.setStyle(
                CaptionStyleCompat(
                    Color.WHITE,
                    Color.parseColor("#CC000000"),
                    Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                    Color.BLACK,
                    Typeface.DEFAULT_BOLD,
                ),
            )
            // Lifts captions by 8% of the view height above the bottom edge.
            sv.setBottomPaddingFraction(0.08f)
        } catch (e: Exception) {
            Log.w(TAG, "subtitleView style failed", e)
        }
    }

    /** Once per bound source, select the preferred text track or disable text tracks. */
    private fun applySubtitleAutoSelect(tracks: Tracks) {
        // Runs at most once per bound URL, and only after text tracks exist; without them it
        // returns without marking, so a later call can still apply.
        val url = boundSrc ?: return
        if (autoSubsAppliedFor == url) return
        // Empty groups are dropped so a group with no tracks cannot become a candidate.
        val groups = tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT && it.length > 0 }
        if (groups.isEmpty()) return
        // Marked before reading prefs, so even the disable path counts as done for this source.
        autoSubsAppliedFor = url
        val prefs = FlashbackSubtitlePrefs(context)
        if (!prefs.autoEnable) {
            disableAllTextTracks()
            Log.i(TAG, "subtitles auto-enable off — text tracks disabled")
            return
        }
        data class Cand(val group: Tracks.Group, val index: Int, val label: String)
        val candidates = ArrayList<Cand>()
        for (g in groups) {
            for (i in 0 until g.length) {
                if (!g.isTrackSupported(i)) continue
                val f = g.getTrackFormat(i)
                // Label joins whichever of label, language and id are present, e.g. English, en
                // and 3 gives "English en 3"; all absent gives "track-" plus the index.
                val label = listOfNotNull(f.label, f.language, f.id).joinToString(" ").ifBlank { "track-$i" }
                candidates.add(Cand(g, i, label))
            }
        }
        if (candidates.isEmpty()) return
        val labels = candidates.map { it.label }
        // Unsupported tracks were skipped above, so indices refer to the filtered candidate list,
        // not to group positions.
        val preferredIdx = FlashbackSubtitles.preferredIndex(labels, prefs.preferEnhanced)
        if (preferredIdx < 0) {
            disableAllTextTracks()
            Log.i(TAG, "subtitles auto-select off — no default English track")
            return
        }
        // The index is clamped to the last candidate, so an out-of-range result picks the last
        // track rather than throwing.
        val chosen = candidates[preferredIdx.coerceAtMost(candidates.lastIndex)]
        val params = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setPreferredTextLanguage(null)
            .setSelectUndeterminedTextLanguage(false)
        for (g in groups) {
            // Compares by identity or by the underlying media group; the chosen group gets an
            // override for just the chosen track.
            if (g === chosen.group || g.mediaTrackGroup == chosen.group.mediaTrackGroup) {
                params.addOverride(
                    TrackSelectionOverride(g.mediaTrackGroup, listOf(chosen.index)),
                )
            } else {
                // An override with no track indices disables that group, so only one text track
                // can be selected.
                params.addOverride(TrackSelectionOverride(g.mediaTrackGroup, emptyList()))
            }
        }
        player.trackSelectionParameters = params.build()
        Log.i(TAG, "subtitles auto-select label=${chosen.label} enhancedPref=${prefs.preferEnhanced} groups=${groups.size}")
    }

    private fun disableAllTextTracks() {
        // Reads tracks from the player at call time rather than from a callback argument.
        val groups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_TEXT && it.length > 0 }
        val params = player.trackSelectionParameters
            .buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            .setPreferredTextLanguage(null)
            .setSelectUndeterminedTextLanguage(false)
        // Every text group also gets an empty override, so text stays off even where the disabled
        // flag alone would not apply.
        for (g in groups) {
            params.addOverride(TrackSelectionOverride(g.mediaTrackGroup, emptyList()))
        }
        player.trackSelectionParameters = params.build()
    }

    /**
     * Strings pass through, wrapped objects read value then String, and other types are
     * stringified, e.g. 5 becomes "5"; an object with both empty gives null.
     */
    private fun propString(props: JSONObject, key: String): String? {
        val raw = props.opt(key) ?: return null
        return when (raw) {
            is String -> raw
            is JSONObject -> {
                val v = raw.optString("value").ifEmpty { raw.optString("String") }
                v.ifEmpty { null }
            }
            else -> raw.toString()
        }
    }

    /**
     * Only real booleans or objects typed Bool count; the string "true" or the number 1 yields
     * null, meaning not set.
     */
    private fun propBoolLoose(props: JSONObject, key: String): Boolean? {
        val raw = props.opt(key) ?: return null
        return when (raw) {
            is Boolean -> raw
            is JSONObject -> if (raw.optString("type") == "Bool") raw.optBoolean("value") else null
            else -> null
        }
    }

    /**
     * Accepts numbers, numeric strings such as "1.5", or objects whose value parses as a number;
     * unparsable values become null rather than NaN.
     */
    private fun propNumber(props: JSONObject, key: String): Double? {
        val raw = props.opt(key) ?: return null
        return when (raw) {
            is Number -> raw.toDouble()
            is JSONObject -> raw.optDouble("value", Double.NaN).let { if (it.isNaN()) null else it }
            is String -> raw.toDoubleOrNull()
            else -> null
        }
    }

    /**
     * Case-insensitive substring match anywhere in the URL, including query strings.
     */
    private fun looksLikeMatroska(url: String): Boolean =
        url.lowercase().contains(".mkv")

    /**
     * Command codes compared against the `command` prop in bindProps; any other value is ignored.
     */
    companion object {
        const val CMD_PLAY = 1
        const val CMD_PAUSE = 2
        const val CMD_SEEK = 3
        private const val TAG = "RelayVideoPlayer"

        /** True while any player is actively playing. Set from the
         * ExoPlayer listener and cleared on detach and release. */
        @Volatile
        var anyPlaying: Boolean = false
    }
}
