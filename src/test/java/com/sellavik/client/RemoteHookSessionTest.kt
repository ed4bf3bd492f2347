/*
 * Exercises the helpers that load relay hook modules. It covers which import specifiers are
 * skipped, how relative imports resolve and which modules count as null stubs. It also covers
 * per-origin caching, keeping the cached bundle when a dependency fails to download, decoding
 * UTF-8 across read boundaries, and URL joining with cache busting. serve starts a loopback
 * HttpServer on a free port whose handler maps a request path to a body, so tests can shape or
 * break responses. Each test that uses it stops it in finally.
 */
package com.sellavik.client

import com.galvario.relayruntime.RelayRuntimeHostHttp
import com.galvario.relayruntime.demo.RelayGalleryStore
import com.galvario.relayruntime.demo.RelayMediaUrls
import com.galvario.relayruntime.demo.RemoteHookSession
import com.galvario.relayruntime.demo.RemoteHookSession.Companion.isNullStub
import com.galvario.relayruntime.demo.RemoteHookSession.Companion.resolveImport
import com.galvario.relayruntime.demo.RemoteHookSession.Companion.skipSpec
import com.galvario.relayruntime.demo.UrlResolve
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteHookSessionTest {
    @Before fun boot() = Host.boot()

    @Test
    fun modulesResolveAndNullStubsAreRecognised() {
        // Script files ending in js, jsx, ts or tsx are followed, while stylesheets, bare package
        // names and .web.js files are skipped.
        assertFalse(skipSpec("hooks/client/lib/banner.jsx") || skipSpec("a/b.js") || skipSpec("c.ts") || skipSpec("d.tsx"))
        assertTrue(skipSpec("style.css") && skipSpec("react") && skipSpec("x.web.js"))
        // Imports resolve against the importing file's directory with . and .. removed, so
        // ../shared/./x.js from hooks/client gives hooks/shared/x.js.
        assertEquals("hooks/client/lib/banner.jsx", resolveImport("hooks/client/get.jsx", "./lib/banner.jsx"))
        assertEquals("hooks/shared/x.js", resolveImport("hooks/client/get.jsx", "../shared/./x.js"))
        // Markup inside comments does not count: a module that returns null and has tags only in
        // comments is a stub.
        assertTrue(isNullStub("// renders <b> on the web\nexport function A() { /* <i> */ return null }"))
        assertFalse(isNullStub("export function A() { return <b /> }"))
    }

    @Test
    fun cacheIsPerOriginIgnoringTrailingSlash() {
        val session = RemoteHookSession(Host.app)
        // The first two origins differ only by a trailing slash. None of the three loads comes
        // from cache, yet only two cache directories may exist.
        for (origin in listOf("https://relay-origin.example", "https://relay-origin.example/", "https://app-home.example")) {
            assertFalse(session.load(origin, "hooks/client/get.jsx").fromCache)
        }
        assertEquals(2, File(Host.app.filesDir, "relay-hook-cache").list()!!.size)
    }

    /** A plain HTTP server on this machine; a null body drops the connection. */
    private fun serve(body: (String) -> String?): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // One context on / serves every path, passing only the path to body.
            createContext("/") { ex ->
                val text = body(ex.requestURI.path)?.toByteArray()
                // A null body skips the headers, so closing the stream drops the connection
                // without a response. An empty body is sent with length -1, which means no body,
                // and any other body with its exact length.
                if (text != null) ex.sendResponseHeaders(200, text.size.toLong().takeIf { it > 0 } ?: -1)
                ex.responseBody.use { if (text != null) it.write(text) }
            }
            start()
        }

    @Test
    fun aModuleLostToTheNetworkKeepsTheCachedBundle() {
        var drop = false
        // Paths other than the two modules get an empty body.
        val server = serve { path ->
            when (path) {
                "/hooks/get.jsx" -> "import './dep.jsx'\nexport default function App() {}"
                "/hooks/dep.jsx" -> if (drop) null else "export function Dep() {}"
                else -> ""
            }
        }
        try {
            val origin = "http://localhost:${server.address.port}"
            val session = RemoteHookSession(Host.app)
            assertTrue(session.load(origin, "hooks/get.jsx").modules.has("hooks/dep.jsx"))
            // From here on, the dependency request gets no response.
            drop = true
            val again = session.load(origin, "hooks/get.jsx")
            // The second load must fall back to the whole cached bundle, dependency included,
            // rather than a bundle without it.
            assertTrue(again.fromCache && again.modules.has("hooks/dep.jsx"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun hostFetchKeepsCharactersSplitAcrossReads() {
        // One ASCII byte plus 25,000 four-byte characters makes 100,001 bytes. The first 8192-byte
        // read is 1 + 4·2047 + 3 bytes, so it splits a character.
        val text = "a" + "\uD83C\uDFAC".repeat(25_000) // 4 UTF-8 bytes each, off the 8 KiB reads
        val server = serve { text }
        try {
            // hostHttpFetchSync returns a JSON string whose text field must equal the whole body.
            val out = JSONObject(RelayRuntimeHostHttp.hostHttpFetchSync("http://localhost:${server.address.port}/", "{}"))
            assertTrue(out.getString("text") == text)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun urlsJoinAndCacheBustKeepsOtherParams() {
        // Joining an empty path onto the base drops the trailing slash.
        assertEquals("https://h.example", UrlResolve.resolve("https://h.example/", ""))
        // fetchBaseUrl is global state, so finally resets it to null.
        RelayMediaUrls.fetchBaseUrl = "https://h.example/"
        try {
            // Surrounding spaces are trimmed, and the leading slash joins without a double slash.
            assertEquals("https://h.example/p/poster.png", RelayMediaUrls.resolve(" /p/poster.png "))
        } finally {
            RelayMediaUrls.fetchBaseUrl = null
        }
        // cacheBust is private, so it is reached by reflection with the object as receiver.
        val bust = RelayGalleryStore::class.java.getDeclaredMethod("cacheBust", String::class.java, Int::class.java)
            .apply { isAccessible = true }
        // An existing _rg value is replaced by the new count while other parameters and the
        // fragment stay. With 0 on a bare URL, nothing is added.
        assertEquals("https://h.example/a.png?w=2&_rg=3#f", bust.invoke(RelayGalleryStore, "https://h.example/a.png?w=2&_rg=1#f", 3))
        assertEquals("https://h.example/a.png", bust.invoke(RelayGalleryStore, "https://h.example/a.png", 0))
    }
}
