/*
 * Turns hrefs into launchable Intents and starts them through a chain of fallbacks, and reports
 * failure as false instead of throwing. open parses the href with parseIntentHref, tries VLC
 * directly for video-looking URLs when it is installed, then a chooser, then a plain VIEW for
 * http(s) links. openInBrowser tries the listed browsers one by one, then a chooser, then a direct
 * launch. startSafely and startChooser catch launch exceptions and return false, which lets each
 * step fall through to the next.
 */
package com.galvario.relayruntime.demo

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log

/**
 * Open http(s) / intent: / vlc: targets without crashing the app.
 */
object ExternalMediaIntents {
    private const val TAG = "ExternalMediaIntents"
    private const val VLC_PACKAGE = "org.videolan.vlc"
    private const val VLC_PLAY_STORE =
        "https://play.google.com/store/apps/details?id=$VLC_PACKAGE"

    /**
     * @return true if an activity chooser or player was launched
     */
    fun open(context: Context, href: String, mimeType: String = "video/*"): Boolean {
        val url = href.trim()
        if (url.isEmpty()) return false
        // An unsupported scheme or an unparseable intent: href with no http(s) URL inside returns
        // false before anything is launched.
        val primary = parseIntentHref(url, mimeType) ?: return false

        primary.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        primary.addCategory(Intent.CATEGORY_DEFAULT)

        // The VLC attempt works on a copy, so the later chooser still offers every app that
        // resolves primary rather than being pinned to VLC.
        if (looksLikeVideo(url) && isPackageInstalled(context, VLC_PACKAGE)) {
            val vlcOnly = Intent(primary).setPackage(VLC_PACKAGE)
            if (startSafely(context, vlcOnly)) return true
        }
        if (startChooser(context, primary)) return true

        if (url.startsWith("http://") || url.startsWith("https://")) {
            val viewUrl = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addCategory(Intent.CATEGORY_DEFAULT)
            if (startChooser(context, viewUrl)) return true
            if (startSafely(context, viewUrl)) return true
        }
        Log.w(TAG, "no handler for $url")
        return false
    }

    /** Opens VLC on Play Store, or its web listing as fallback. */
    fun openVlcPlayStore(context: Context): Boolean {
        val market = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$VLC_PACKAGE"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (startSafely(context, market)) return true
        return open(context, VLC_PLAY_STORE, mimeType = "*/*")
    }

    fun openInBrowser(context: Context, href: String): Boolean {
        val url = href.trim()
        if (url.isEmpty()) return false
        // Only http(s) URLs are accepted here. Other schemes return false without any launch
        // attempt.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return false
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val preferredPackages = listOf(
            "com.android.chrome",
            "com.chrome.beta",
            "com.sec.android.app.sbrowser",
            "org.mozilla.firefox",
        )
        // Browsers are tried in list order, and the first installed one that launches wins. A
        // package that is installed but fails to launch moves on to the next entry.
        for (pkg in preferredPackages) {
            if (isPackageInstalled(context, pkg)) {
                val explicit = Intent(view).setPackage(pkg)
                if (startSafely(context, explicit)) return true
            }
        }
        if (startChooser(context, view)) return true
        return startSafely(context, view)
    }

    /**
     * Parse `intent:`, http(s) and `vlc://` hrefs into a launchable [Intent].
     */
    fun parseIntentHref(href: String, defaultMime: String = "video/*"): Intent? {
        val raw = href.trim()
        return when {
            raw.startsWith("intent:", ignoreCase = true) -> try {
                Intent.parseUri(raw, Intent.URI_INTENT_SCHEME).apply {
                    // Resolve by action/data/package only; never an explicit component
                    component = null
                    selector = null
                    // Clears the URI-grant bits that the href may have set, so the launched
                    // activity gets no read or write grants from parsed flags.
                    flags = flags and (
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                            Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                        ).inv()
                    // setType alone would clear the parsed data URI
                    if (type.isNullOrBlank()) setDataAndType(data, defaultMime)
                    if (action.isNullOrBlank()) action = Intent.ACTION_VIEW
                }
            } catch (e: Exception) {
                Log.w(TAG, "bad intent: URL", e)
                val target = Regex("https?://[^\\s#]+").find(raw)?.value
                if (target != null) {
                    Intent(Intent.ACTION_VIEW).setDataAndType(
                        Uri.parse(target),
                        defaultMime,
                    )
                } else {
                    null
                }
            }
            raw.startsWith("http://") || raw.startsWith("https://") -> {
                val mime = if (looksLikeVideo(raw)) defaultMime else "*/*"
                Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(raw), mime)
            }
            // No type is set here, so the intent resolves by the vlc scheme alone.
            raw.startsWith("vlc://", ignoreCase = true) ->
                Intent(Intent.ACTION_VIEW, Uri.parse(raw))
            else -> null
        }
    }

    private fun startChooser(context: Context, intent: Intent): Boolean {
        // The chooser itself always starts, even with nothing to list, so an intent that no
        // activity takes is reported here and the caller's next fallback runs.
        if (intent.resolveActivity(context.packageManager) == null) return false
        return try {
            val chooser = Intent.createChooser(intent, "Open with").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(chooser)
            true
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "chooser: no handler", e)
            false
        } catch (e: Exception) {
            Log.w(TAG, "chooser failed", e)
            false
        }
    }

    /**
     * Any exception, not only ActivityNotFoundException, becomes false, so callers can go on to
     * their next fallback.
     */
    private fun startSafely(context: Context, intent: Intent): Boolean {
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "startActivity: no handler for ${intent.data}", e)
            false
        } catch (e: Exception) {
            Log.w(TAG, "startActivity failed for ${intent.data}", e)
            false
        }
    }

    /**
     * API 33 and up uses the PackageInfoFlags overload. Any exception, such as an unknown package,
     * counts as not installed.
     */
    private fun isPackageInstalled(context: Context, packageName: String): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(packageName, 0)
        }
        true
    } catch (_: Exception) {
        false
    }

    private fun looksLikeVideo(url: String): Boolean {
        val lower = url.lowercase()
        return lower.contains(".mkv") ||
            lower.contains(".mp4") ||
            lower.contains(".webm") ||
            lower.contains(".m4v") ||
            lower.contains(".mov") ||
            lower.contains("video/")
    }
}
