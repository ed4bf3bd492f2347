/*
 * Checks the bug-report helpers as one chain: a UTC stamp, the comment file path built from it,
 * the PUT URL built from that path, and a post body that opens with the title and body.
 */
package com.sellavik.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BugReportTest {
    @Test
    fun namesEncodesStampsAndComposesTheReport() {
        val stamp = FlashbackBugReport.utcStamp(1_704_164_645_000L) // 2024-01-02 03:04:05 UTC
        assertEquals("20240102T030405Z", stamp)
        val file = FlashbackBugReport.filePathFor("/android/é x", FlashbackBugReport.KIND_BUG, stamp)
        // The leading slash is dropped and the rest of the path, its inner slash included, is
        // percent-encoded as one segment.
        assertEquals(".relay/comments/by-path/android%2F%C3%A9%20x/20240102T030405Z-bug", file)
        // In the URL every percent sign of that path is escaped twice more, so %2F becomes
        // %25252F.
        assertEquals(
            "https://o.example/.relay/comments/by-path/android%25252F%2525C3%2525A9%252520x/20240102T030405Z-bug",
            FlashbackBugReport.putUrl("https://o.example/", file),
        )
        val snap = FlashbackBugReport.DebugSnapshot("1.0", 1, "p", "d", 35, "o", "library", null, null)
        assertTrue(FlashbackBugReport.composePostBody("T", "B", snap).startsWith("T\n\nB\n\n### Android debug snapshot\n"))
    }
}
