package com.sellavik.client

/** One frame of a volume fade. Reschedules itself until progress reaches 1.0. */
internal class FadeStep(
    private val t0: Long,
    private val dur: Long,
    private val audio: FlashbackLobbyAudio,
    private val start: Float,
    private val end: Float,
    private val onDone: (() -> Unit)?,
) : Runnable {
    override fun run() {
        val progress = ((System.currentTimeMillis() - t0).toFloat() / dur).coerceIn(0f, 1f)
        audio.currentVol = start + (end - start) * progress
        try { audio.player?.setVolume(audio.currentVol, audio.currentVol) } catch (e: Exception) {}
        if (progress >= 1f) {
            audio.fadeRunnable = null
            onDone?.invoke()
        } else {
            audio.main.postDelayed(this, 32L) // next step in 32 ms
        }
    }
}
