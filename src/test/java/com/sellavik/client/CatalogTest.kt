/*
 * Tests the catalog parsers and URL builders on small literal inputs: one project read from an
 * index JSON, a path-to-CID map from an assets manifest, stream URLs with and without a CID, the
 * stream ladder of a project whose only source is its master media, and the changelog section cut
 * out of a readme.
 */
package com.sellavik.client

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @Test
    fun readsCidKeysJoinsStreamUrlsAndFindsTheChangesSection() {
        val p = FlashbackCatalog.parseIndexJson(
            """{"projects":[{"slug":"m","path":"m","ipfsCid":"c1","ipfsCidWeb":"c2","ipfsCidMobile":"c3","timeCut":"41m"}]}""",
        ).projects.single()
        // statsLine turns the timeCut value 41m into "cut 41m".
        assertEquals(listOf("c1", "c2", "c3", "cut 41m"), listOf(p.ipfsCid, p.ipfsCidWeb, p.ipfsCidMobile, p.statsLine()))
        assertEquals(mapOf("m/a.mp4" to "c9"), FlashbackCatalog.parseAssetsManifestCids("""{"assets":[{"path":"m/a.mp4","cid":"c9"}]}"""))
        // A non-blank CID gives a gateway URL under /ipfs/; a blank one falls back to project path
        // plus file name, with the space sent as %20.
        assertEquals("https://o.example/ipfs/c9", FlashbackCatalog.mediaStreamUrl("https://o.example", "m", "a.mp4", "c9"))
        assertEquals("https://o.example/m/a%20b.mp4", FlashbackCatalog.mediaStreamUrl("https://o.example", "m", "a b.mp4", ""))
        // The project path's outer slashes are trimmed, so /films/m/ joins as films/m.
        assertEquals("https://o.example/films/m/a.mp4", FlashbackCatalog.mediaStreamUrl("https://o.example", "/films/m/", "a.mp4", ""))
        // Only the master has media: no 1080p or 720p option with a blank URL.
        assertEquals(listOf("https://o.example/m/a.mp4"), FlashbackStreamLadder.options(p.copy(media = "a.mp4", ipfsCid = "", ipfsCidWeb = "", ipfsCidMobile = ""), "https://o.example").map { it.url })
        val readme = "# T\n## Sources\n- master\n## Changelog\n- cut A\n* cut B\n## Notes\n- n"
        // The brief is only the Changelog section's body, up to the next heading, with both - and
        // * bullets kept.
        assertEquals("- cut A\n* cut B", FlashbackCatalog.changesBriefFromReadme(readme))
    }
}
