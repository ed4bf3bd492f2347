package com.galvario.relayruntime.demo

import android.content.Context
import com.google.gson.JsonParser
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Talks to one relay over plain HTTP (OPTIONS for the entry, direct GETs for JS,
 * GET hooks/client/theme.yaml) and bundles the hook-module closure into a
 * `{ specifier: source }` map, cached on disk per origin as a fallback when the relay is unreachable.
 */
class RemoteHookSession(context: Context) {
    private val root = File(context.filesDir, "relay-hook-cache")

    fun discoverEntry(origin: String, fallback: String): String =
        entryFromOptions(runCatching { fetchText(origin.trim().trimEnd('/'), "OPTIONS") }.getOrNull(), fallback)

    fun load(origin: String, hookPath: String): Loaded {
        val base = origin.trim().trimEnd('/')
        return try {
            fetchClosure(base, hookPath).also { writeCache(base, it) }
        } catch (err: Exception) {
            readCache(base) ?: throw err
        }
    }

    private fun fetchClosure(base: String, hookPath: String): Loaded {
        val modules = JSONObject()
        val queue = ArrayDeque<String>().apply { add(normalize(hookPath)) }
        var visited = 0
        while (queue.isNotEmpty() && visited < 256) {
            visited++
            val spec = queue.removeFirst()
            if (spec.isEmpty()) continue
            if (modules.has(spec) || skipSpec(spec)) continue
            val body = chooseBody(base, spec) ?: continue // entry not fetchable -> surfaced via modules[entry]
            modules.put(spec, body.text)
            if (body.servedAs != spec) modules.put(body.servedAs, body.text) // also serve under the fetched path
            for (imp in importSpecs(body.text)) {
                val next = resolveImport(spec, imp) ?: continue
                if (!modules.has(next)) queue.add(next)
            }
        }
        val entry = normalize(hookPath)
        if (modules.optString(entry).isEmpty()) {
            throw IllegalStateException("Remote entry $entry was not loaded")
        }
        val theme = fetchText("$base/hooks/client/theme.yaml") ?: ""
        return Loaded(modules, theme, System.currentTimeMillis(), false)
    }

    /**
     * Prefer [spec]'s android candidate when it replaces the .js sibling (see [androidReplacesJs]);
     * otherwise keep .js, falling back to whichever of the two could be fetched.
     */
    private fun chooseBody(base: String, spec: String): Body? {
        val cands = candidates(spec)
        if (cands.size < 2) return fetchFirst(base, cands)
        val android = fetchSource(base, cands[0])
        val js = fetchSource(base, cands[1])
        return when {
            android != null && js != null && androidReplacesJs(android, js) -> Body(android, cands[0])
            js != null -> Body(js, cands[1])
            android != null -> Body(android, cands[0])
            else -> null
        }
    }

    private fun fetchSource(base: String, path: String): String? {
        if (path.endsWith(".host.js") || path.contains(".web.")) return null
        return fetchText("$base/$path")?.takeIf(::looksLikeSource)
    }

    private fun fetchFirst(base: String, paths: List<String>): Body? {
        for (path in paths) {
            if (path.endsWith(".host.js") || path.contains(".web.")) continue
            fetchText("$base/$path")?.takeIf(::looksLikeSource)?.let { return Body(it, path) }
        }
        return null
    }

    private fun fetchText(urlString: String, method: String = "GET"): String? {
        val conn = URL(urlString).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 20_000
        conn.readTimeout = 20_000
        conn.instanceFollowRedirects = true
        // An HTTP error status gives null; a network error throws, so a bundle is never cut short.
        return try {
            if (conn.responseCode in 200..299) conn.inputStream.bufferedReader().readText() else null
        } finally {
            conn.disconnect()
        }
    }

    private fun writeCache(origin: String, loaded: Loaded) {
        val dir = cacheDir(origin).also { it.mkdirs() }
        val env = JSONObject()
        env.put("fetchedAt", loaded.fetchedAt)
        env.put("themeYaml", loaded.themeYaml)
        env.put("modules", loaded.modules)
        File(dir, "bundle.json").writeText(env.toString())
    }

    private fun readCache(origin: String): Loaded? {
        val file = File(cacheDir(origin), "bundle.json")
        if (!file.isFile) return null
        return try {
            val env = JSONObject(file.readText())
            Loaded(env.getJSONObject("modules"), env.optString("themeYaml"), env.optLong("fetchedAt"), true)
        } catch (e: Exception) {
            null
        }
    }

    private fun cacheDir(origin: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(origin.toByteArray())
        val hex = digest.joinToString("") { "%02x".format(it) }.take(16)
        return File(root, hex)
    }

    private data class Body(val text: String, val servedAs: String)

    data class Loaded(val modules: JSONObject, val themeYaml: String, val fetchedAt: Long, val fromCache: Boolean)

    companion object {
        private val importRe = Regex("""(?:from\s+|import\s+)['"]([^'"]+)['"]""")

        /**
         * Should the android candidate be served instead of the .js sibling? Only when its `export
         * function` set is a superset of the .js one, and it is not a null-stub standing in for a
         * .js source that isn't one.
         */
        fun androidReplacesJs(androidSrc: String, jsSrc: String): Boolean {
            if (!namedExportFns(androidSrc).containsAll(namedExportFns(jsSrc))) return false
            return !isNullStub(androidSrc) || isNullStub(jsSrc)
        }

        fun namedExportFns(src: String): Set<String> =
            Regex("""export function (\w+)""").findAll(src).map { it.groupValues[1] }.toSet()

        fun isNullStub(src: String): Boolean {
            // A component is null-stubbed when it contains no JSX `<` and returns null.
            val code = src.replace(Regex("""/\*[\s\S]*?\*/"""), "").replace(Regex("""//[^\n]*"""), "")
            return !code.contains("<") && Regex("""return\s+null""").containsMatchIn(code)
        }

        /**
         * For a spec under a `native/` dir: its `.android` candidate first, then the spec itself.
         * Any other spec, or one that is already an `.android`/`.web`/`.host` variant, yields just itself.
         */
        fun candidates(rel: String): List<String> {
            val nativeShaped = rel.contains("/native/") || rel.startsWith("native/")
            val dot = rel.lastIndexOf('.')
            if (!nativeShaped || dot < 0) return listOf(rel)
            val ext = rel.substring(dot)
            val stem = rel.substring(0, dot)
            return if (stem.endsWith(".android") || stem.endsWith(".web") || stem.endsWith(".host")) {
                listOf(rel)
            } else {
                listOf("$stem.android$ext", rel)
            }
        }

        /** Default entry, or `client.hooks.get.path` from an `OPTIONS /` body, when present. */
        fun entryFromOptions(text: String?, fallback: String): String {
            if (text.isNullOrBlank()) return fallback
            return try {
                val element = JsonParser.parseString(text)
                if (!element.isJsonObject) return fallback
                val path = element.asJsonObject.getAsJsonObject("client")
                    ?.getAsJsonObject("hooks")
                    ?.getAsJsonObject("get")
                    ?.get("path")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asString
                    ?.trim()
                    .orEmpty()
                if (path.isNotEmpty()) path.removePrefix("/") else fallback
            } catch (e: Exception) {
                fallback
            }
        }

        /** Bare import specifiers of a JS file — ESM `from '…'` and bare `import '…'` side-effect forms. */
        fun importSpecs(source: String): List<String> = importRe.findAll(source).map { it.groupValues[1] }.toList()

        fun normalize(path: String): String = path.trim().removePrefix("./").removePrefix("/")

        /**
         * Specifiers never vendored: externals, http(s) URLs, react, host/web variants, and files whose
         * extension is outside the known set.
         */
        fun skipSpec(spec: String): Boolean {
            if (spec.isEmpty() || spec.startsWith("@") || spec.startsWith("http://") || spec.startsWith("https://")) return true
            if (spec == "react" || spec == "react.js") return true
            if (spec.contains(".host.") || spec.contains(".web.")) return true
            val ext = spec.substringAfterLast('.', "")
            return ext.isNotEmpty() && ext !in setOf("js", "jsx", "ts", "tsx")
        }

        /** Resolve a relative specifier against the importing file into a relay-absolute path. */
        fun resolveImport(importer: String, spec: String): String? {
            if (skipSpec(spec)) return null
            if (spec.startsWith("@") || spec.startsWith("http")) return null
            if (!spec.startsWith(".") && !spec.startsWith("/")) return normalize(spec)
            val dir = importer.substringBeforeLast('/', "")
            val joined = if (dir.isEmpty()) spec else "$dir/$spec"
            val out = ArrayDeque<String>()
            for (seg in joined.split('/')) {
                when (seg) {
                    "", "." -> Unit
                    ".." -> if (out.isNotEmpty()) out.removeLast()
                    else -> out.add(seg)
                }
            }
            return out.joinToString("/")
        }

        /** Reject HTML error pages mistakenly returned at JS paths. */
        fun looksLikeSource(text: String): Boolean {
            val start = text.trimStart().take(64).lowercase()
            if (start.isEmpty()) return false
            return !start.startsWith("<!doctype") && !start.startsWith("<html")
        }
    }
}
