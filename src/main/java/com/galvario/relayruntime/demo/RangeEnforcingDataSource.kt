/*
 * Streams a resource through a changing upstream source while tracking the absolute byte offset
 * and, once learned, the total length. open resets state and opens the first window. read drains
 * the current upstream and opens the next window when the current one runs out. The total comes
 * from a Content-Range header, or from a response shorter than requested, and it caps later
 * windows and signals end of input.
 */
package com.galvario.relayruntime.demo

import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener
import kotlin.math.min

/**
 * Reads HTTP(S) streams as a series of bounded Range requests of at most [CHUNK_BYTES],
 * reopening the upstream at the current absolute position for each chunk.
 * Other schemes are opened once with the original spec.
 */
@UnstableApi
class RangeEnforcingDataSource(
    private val upstreamFactory: DefaultHttpDataSource.Factory,
) : DataSource {
    /**
     * Holds only the current window's source and is replaced each time a chunk opens.
     */
    private var upstream: DefaultHttpDataSource? = null
    private var listener: TransferListener? = null
    private var baseSpec: DataSpec? = null
    /**
     * Absolute offset of the next byte to return, moved forward only by bytes actually delivered.
     */
    private var absolutePosition: Long = 0L
    /**
     * Reaching zero makes read open the next window.
     */
    private var bytesRemainingInChunk: Long = 0L
    private var opened = false
    /**
     * Stays LENGTH_UNSET until a header or a short response reveals the total.
     */
    private var contentLength: Long = C.LENGTH_UNSET.toLong()

    /**
     * This only stores the listener, so upstreams created later get it through newUpstream but the
     * current one does not.
     */
    fun setTransferListener(transferListener: TransferListener?) {
        listener = transferListener
    }

    /**
     * A later call replaces the stored listener, but any upstream that already received an earlier
     * one keeps it.
     */
    override fun addTransferListener(transferListener: TransferListener) {
        listener = transferListener
        upstream?.addTransferListener(transferListener)
    }

    /**
     * Returns the bytes left from the requested position when the first chunk revealed a total.
     * For example, position 1000 with a total of 10_000_000 returns 9_999_000; otherwise it
     * returns LENGTH_UNSET.
     */
    override fun open(dataSpec: DataSpec): Long {
        closeQuietly()
        baseSpec = dataSpec
        absolutePosition = dataSpec.position
        // Cleared so a total from a previous resource cannot clip this one.
        contentLength = C.LENGTH_UNSET.toLong()
        opened = true
        openChunk()
        contentLength.takeIf { it != C.LENGTH_UNSET.toLong() }?.let { total ->
            return (total - dataSpec.position).coerceAtLeast(0L)
        }
        return C.LENGTH_UNSET.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (!opened) return C.RESULT_END_OF_INPUT
        if (length == 0) return 0
        if (contentLength != C.LENGTH_UNSET.toLong() && absolutePosition >= contentLength) {
            return C.RESULT_END_OF_INPUT
        }
        if (bytesRemainingInChunk <= 0L) {
            if (!advanceChunk()) return C.RESULT_END_OF_INPUT
        }
        val toRead = minOf(length.toLong(), bytesRemainingInChunk).toInt()
        val ds = upstream ?: return C.RESULT_END_OF_INPUT
        val read = ds.read(buffer, offset, toRead)
        // The upstream ended before its window was full, so treat the window as spent and retry
        // the read against the next window. It ends only when advanceChunk finds nothing more.
        if (read == C.RESULT_END_OF_INPUT) {
            bytesRemainingInChunk = 0L
            if (!advanceChunk()) return C.RESULT_END_OF_INPUT
            return read(buffer, offset, length)
        }
        absolutePosition += read.toLong()
        bytesRemainingInChunk -= read.toLong()
        return read
    }

    /**
     * Prefers the upstream's URI, which may reflect redirects, and falls back to the requested
     * one.
     */
    override fun getUri(): Uri? = upstream?.getUri() ?: baseSpec?.uri

    override fun getResponseHeaders(): Map<String, List<String>> =
        upstream?.responseHeaders ?: emptyMap()

    override fun close() {
        closeQuietly()
        // Clearing opened makes any later read return end of input until open is called again.
        opened = false
        baseSpec = null
    }

    /**
     * Returns false when the known total is reached, or when the newly opened window yields no
     * bytes.
     */
    private fun advanceChunk(): Boolean {
        if (contentLength != C.LENGTH_UNSET.toLong() && absolutePosition >= contentLength) {
            bytesRemainingInChunk = 0L
            return false
        }
        openChunk()
        return bytesRemainingInChunk > 0L
    }

    private fun openChunk() {
        val spec = baseSpec ?: return
        val scheme = spec.uri.scheme?.lowercase()
        // A missing scheme also takes this single-open path.
        if (scheme != "http" && scheme != "https") {
            val ds = newUpstream()
            upstream = ds
            val openedLength = ds.open(spec)
            // An unknown length becomes a very large count, so reads continue until the upstream
            // reports end of input.
            bytesRemainingInChunk = if (openedLength == C.LENGTH_UNSET.toLong()) Long.MAX_VALUE / 4 else openedLength
            if (openedLength != C.LENGTH_UNSET.toLong()) {
                contentLength = spec.position + openedLength
            }
            return
        }

        if (contentLength != C.LENGTH_UNSET.toLong() && absolutePosition >= contentLength) {
            bytesRemainingInChunk = 0L
            return
        }
        closeUpstreamOnly()
        // With a total known, the window is clipped to it. At position 8_388_608 with a total of
        // 10_000_000, the end is 10_000_000 and len is 1_611_392.
        val chunkEnd =
            if (contentLength != C.LENGTH_UNSET.toLong()) {
                min(absolutePosition + CHUNK_BYTES, contentLength)
            } else {
                absolutePosition + CHUNK_BYTES
            }
        if (chunkEnd <= absolutePosition) {
            bytesRemainingInChunk = 0L
            return
        }
        val len = chunkEnd - absolutePosition
        val windowSpec =
            spec
                .buildUpon()
                .setPosition(absolutePosition)
                .setLength(len)
                .build()
        val ds = newUpstream()
        upstream = ds
        val openStartMs = SystemClock.elapsedRealtime()
        val openedLength =
            try {
                ds.open(windowSpec)
            } catch (e: Exception) {
                android.util.Log.e(TAG, "chunk open failed pos=$absolutePosition len=$len", e)
                throw e
            }
        val elapsedMs = SystemClock.elapsedRealtime() - openStartMs
        // "bytes 0-4194303/10000000" yields 10_000_000, while a missing header or "*" keeps the
        // previous value.
        val totalFromHeaders = parseContentRangeTotal(ds.responseHeaders)
        if (totalFromHeaders != null) {
            contentLength = totalFromHeaders
        }
        bytesRemainingInChunk =
            when {
                // An unknown length from the server is taken to fill the whole requested window.
                openedLength == C.LENGTH_UNSET.toLong() -> len
                openedLength <= 0L -> 0L
                else -> openedLength
            }
        // A reply shorter than requested is taken as the end of the resource. Requesting 4_194_304
        // bytes at 0 and getting 1000 sets the total to 1000.
        if (openedLength >= 0L && openedLength < len) {
            contentLength = absolutePosition + openedLength
        }
        // Bits per millisecond equals kilobits per second, so 4_194_304 bytes opened in 1000 ms
        // logs about 33554 kbps.
        val kbpsInChunk =
            if (elapsedMs > 0L && openedLength > 0L) {
                (openedLength * 8L) / elapsedMs
            } else {
                0L
            }
        android.util.Log.i(
            TAG,
            "opened bytes=$absolutePosition-${absolutePosition + bytesRemainingInChunk - 1} got=$openedLength total=$contentLength openMs=$elapsedMs ~${kbpsInChunk}kbps",
        )
    }

    /**
     * Every window gets a fresh source from the shared factory, with the stored listener attached.
     */
    private fun newUpstream(): DefaultHttpDataSource {
        val ds = upstreamFactory.createDataSource()
        listener?.let { ds.addTransferListener(it) }
        return ds
    }

    /**
     * Close errors are swallowed, and baseSpec and the position are kept so the next window can
     * still open.
     */
    private fun closeUpstreamOnly() {
        try {
            upstream?.close()
        } catch (_: Exception) {
        }
        upstream = null
        bytesRemainingInChunk = 0L
    }

    private fun closeQuietly() {
        closeUpstreamOnly()
    }

    /**
     * Matches the header name regardless of case, reads only its first value, and takes the text
     * after the last slash.
     */
    private fun parseContentRangeTotal(headers: Map<String, List<String>>): Long? {
        val contentRange =
            headers.entries.firstOrNull { it.key.equals("Content-Range", ignoreCase = true) }
                ?.value
                ?.firstOrNull()
                ?: return null
        val slash = contentRange.lastIndexOf('/')
        if (slash < 0 || slash == contentRange.lastIndex) return null
        val total = contentRange.substring(slash + 1).trim()
        if (total == "*") return null
        return total.toLongOrNull()
    }

    /**
     * All created sources share one configured HTTP factory, which allows redirects between http
     * and https.
     */
    class Factory(
        userAgent: String = "FlashbackRepository/1.0 (Android ExoPlayer)",
        connectTimeoutMs: Int = 20_000,
        readTimeoutMs: Int = 60_000,
    ) : DataSource.Factory {
        private val upstreamFactory =
            DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(connectTimeoutMs)
                .setReadTimeoutMs(readTimeoutMs)
        private var listener: TransferListener? = null

        /**
         * Each source created afterwards receives this listener. Returning this lets calls be
         * chained.
         */
        fun setTransferListener(transferListener: TransferListener?): Factory {
            listener = transferListener
            return this
        }

        override fun createDataSource(): DataSource =
            RangeEnforcingDataSource(upstreamFactory).also { it.setTransferListener(listener) }
    }

    companion object {
        private const val TAG = "RangeHttpDataSource"
        /**
         * Each HTTP Range request asks for at most 4 MiB.
         */
        private const val CHUNK_BYTES = 4L * 1024 * 1024
    }
}
