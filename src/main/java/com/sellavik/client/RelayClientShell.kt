/*
 * Builds a vertical screen made of a header and a `HookRenderer` below it. The header holds a
 * scrollable row with one tab button per saved origin, plus a Settings button. Startup, tab clicks
 * and saving settings all go through `open`, which marks the origin active, gives the renderer its
 * settings and renders. The settings dialog edits the preferences and can add a server. It also
 * lists offline movie files, each with a delete button.
 */
package com.sellavik.client

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.galvario.relayruntime.demo.HookRenderer
import java.io.File

/**
 * Tab-per-Relay-server shell. The active tab renders the Relay's own
 * `hooks/client/get.jsx`. Supports adding servers, skipping affirmation checks,
 * and a configurable hook reload interval (every 24 hours by default).
 */
class RelayClientShell(context: Context) : LinearLayout(context) {
    private val prefs = RelayClientPrefs(context)
    private val tabRow = LinearLayout(context).apply { orientation = HORIZONTAL }
    private val hook = HookRenderer(context)

    init {
        orientation = VERTICAL
        val header = LinearLayout(context).apply { orientation = HORIZONTAL }
        val scroll = HorizontalScrollView(context).apply {
            addView(tabRow)
            // Zero width with weight 1 lets the tab strip take the header width left over after
            // the Settings button, which keeps its natural size.
            layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        }
        header.addView(scroll)
        header.addView(Button(context).apply {
            text = "Settings"
            setOnClickListener { showSettings() }
        })
        addView(header)
        // Zero height with weight 1 makes the renderer fill all the vertical space below the
        // header.
        hook.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
        addView(hook)

        rebuildTabs()
        open(prefs.activeOrigin())
    }

    private fun rebuildTabs() {
        tabRow.removeAllViews()
        prefs.servers().forEach { origin ->
            tabRow.addView(Button(context).apply {
                // Only the label loses its scheme. The click handler still uses the full origin
                // string.
                text = origin.removePrefix("https://").removePrefix("http://")
                isFocusable = true
                setOnClickListener {
                    prefs.setActive(origin)
                    open(origin)
                }
            })
        }
    }

    private fun open(origin: String) {
        prefs.setActive(origin)
        hook.host = origin
        hook.hookPath = "hooks/client/get.jsx"
        hook.routePath = "/"
        hook.skipAffirmations = prefs.skipAffirmations
        // Converts hours to milliseconds using Long arithmetic. The default 24 hours gives 24 ×
        // 3600 × 1000 = 86,400,000 ms.
        hook.reloadIntervalMs = prefs.reloadHours * 60L * 60L * 1000L
        hook.runRender()
    }

    private fun showSettings() {
        val pad = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(48, 24, 48, 8)
        }
        val skip = CheckBox(context).apply {
            text = "Skip affirmation checks"
            isChecked = prefs.skipAffirmations
        }
        val hours = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(prefs.reloadHours.toString())
            hint = "Hook reload hours"
        }
        val newServer = EditText(context).apply {
            hint = "https://server.example"
            inputType = InputType.TYPE_TEXT_VARIATION_URI
        }
        pad.addView(skip)
        pad.addView(hours)
        pad.addView(newServer)

        // Offline downloads: list saved movies with a remove button each.
        val movies = MovieDownloadService.savedMovies(context)
        if (movies.isEmpty()) {
            pad.addView(TextView(context).apply { text = "No offline movies" })
        } else {
            movies.forEach { file ->
                pad.addView(Button(context).apply {
                    // Size is shown in whole megabytes through integer division, so a 1.5 MB file
                    // reads "1 MB".
                    text = "Delete ${file.name} (${file.length() / (1024 * 1024)} MB)"
                    setOnClickListener {
                        file.delete()
                        // Also deletes a sibling file with ".done" appended to the path, for
                        // example "movie.mp4.done". The button is then disabled so it cannot be
                        // pressed again.
                        File(file.path + ".done").delete()
                        text = "Deleted"
                        isEnabled = false
                    }
                })
            }
        }

        AlertDialog.Builder(context)
            .setTitle("Relay")
            .setView(pad)
            .setPositiveButton("Save") { _, _ ->
                prefs.skipAffirmations = skip.isChecked
                // Empty or non-numeric input falls back to 24. The setter then clamps the value to
                // the allowed range.
                prefs.reloadHours = hours.text?.toString()?.toIntOrNull() ?: 24
                val url = newServer.text?.toString()?.trim().orEmpty()
                // Only text starting with an http or https scheme is added as a server. Otherwise
                // the current active origin is reopened, so the new skip and hours values still
                // take effect.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    prefs.addServer(url)
                    rebuildTabs()
                    // Trimming trailing slashes matches the normalized form that `addServer`
                    // stored, so the opened origin equals the saved tab's origin.
                    open(url.trimEnd('/'))
                } else {
                    open(prefs.activeOrigin())
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
