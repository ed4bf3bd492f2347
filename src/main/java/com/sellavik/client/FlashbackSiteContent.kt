/*
 * Supplies the drawer's navigation entries and loads markdown sections by relative path.
 * loadMarkdown normalizes the path once and uses that same string for three things: the
 * FlashbackCatalog.fetchText request, the copy's name under filesDir/site-content, and the bundled
 * asset name. A non-blank fetch result overwrites the cached copy before it is returned. Blank or
 * missing text at the fetch or cache stage counts as a miss and falls through to the next source.
 */
package com.sellavik.client

import android.content.Context
import java.io.File

/**
 * Written/marketing sections: network fetch → disk cache → bundled asset fallback.
 */
object FlashbackSiteContent {
    /**
     * Written without a leading slash, the form normalizeAssetPath produces, so each entry can be
     * passed to readAsset or loadMarkdown as is.
     */
    val bundledMarkdownPaths: List<String> = listOf(
        "content/app.md",
        "content/setup.md",
        "content/legal.md",
        "content/motivation.md",
        "content/terms.md",
        "content/request.md",
        "content/submit.md",
        "content/android-lab.md",
        "content/home.md",
    )

    data class NavItem(
        val id: String,
        val title: String,
        val action: NavAction,
    )

    /**
     * Only Markdown carries data, a screen title and an asset path; every other action is a
     * singleton object.
     */
    sealed class NavAction {
        object Library : NavAction()
        data class Markdown(val title: String, val path: String) : NavAction()
        object Chat : NavAction()
        object Board : NavAction()
        object PlaybackLab : NavAction()
        object SeedingManage : NavAction()
        object LobbyMusic : NavAction()
        object CycleTheaterTheme : NavAction()
        object CheckUpdates : NavAction()
    }

    /**
     * The theme entry's title embeds the current theme's label, falling back to the velvet theme
     * when no context is given, so the list must be rebuilt to show a theme change.
     */
    fun drawerItems(context: Context? = null): List<NavItem> {
        val theme = context?.let { FlashbackTheaterPrefs.theme(it) } ?: FlashbackTheaterPrefs.THEME_VELVET
        val themeLabel = FlashbackTheaterPrefs.label(theme)
        return listOf(
            NavItem("library", "Library", NavAction.Library),
            NavItem("app", "App", NavAction.Markdown("Flashback App", "content/app.md")),
            NavItem("setup", "Setup", NavAction.Markdown("Setup for playback", "content/setup.md")),
            NavItem("request", "Request", NavAction.Markdown("Request downloads", "content/request.md")),
            NavItem("motivation", "Why", NavAction.Markdown("Why we’re doing this", "content/motivation.md")),
            NavItem("submit", "Submit", NavAction.Markdown("Submissions", "content/submit.md")),
            NavItem("board", "Bugs", NavAction.Board),
            NavItem("chat", "Chat", NavAction.Chat),
            NavItem("legal", "Legal", NavAction.Markdown("Ownership policy", "content/legal.md")),
            NavItem("terms", "Terms", NavAction.Markdown("Terms", "content/terms.md")),
            NavItem("theme", "Theme: $themeLabel", NavAction.CycleTheaterTheme),
            NavItem("lobby-music", "Music", NavAction.LobbyMusic),
            NavItem("seeding", "Downloads", NavAction.SeedingManage),
            NavItem("android-lab", "Lab", NavAction.PlaybackLab),
            NavItem("updates", "Updates", NavAction.CheckUpdates),
        )
    }

    /**
     * Returns null only when the fetch and cache give nothing usable and the asset cannot be
     * opened; an empty asset file is still returned as an empty string.
     */
    fun loadMarkdown(context: Context, origin: String, path: String): String? {
        val rel = normalizeAssetPath(path)
        FlashbackCatalog.fetchText(origin, rel)?.takeIf { it.isNotBlank() }?.let { text ->
            writeCache(context, rel, text)
            return text
        }
        readCache(context, rel)?.takeIf { it.isNotBlank() }?.let { return it }
        return readAsset(context, rel)
    }

    fun readAsset(context: Context, path: String): String? {
        val rel = normalizeAssetPath(path)
        return try {
            context.assets.open(rel).bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Example: "/content/app.md " becomes "content/app.md", matching the bundled asset names.
     */
    private fun normalizeAssetPath(path: String): String {
        return path.trim().trimStart('/').replace('\\', '/')
    }

    // ".." is neutralised so cached paths stay inside site-content/
    private fun cacheFile(context: Context, rel: String): File =
        File(context.filesDir, "site-content/${rel.replace("..", "_")}")

    /**
     * Failures are ignored because the cache is only a fallback; mkdirs creates nested folders
     * such as site-content/content.
     */
    private fun writeCache(context: Context, rel: String, text: String) {
        try {
            val f = cacheFile(context, rel)
            f.parentFile?.mkdirs()
            f.writeText(text, Charsets.UTF_8)
        } catch (e: Exception) {
        }
    }

    private fun readCache(context: Context, rel: String): String? {
        return try {
            val f = cacheFile(context, rel)
            if (f.isFile) f.readText(Charsets.UTF_8) else null
        } catch (e: Exception) {
            null
        }
    }
}
