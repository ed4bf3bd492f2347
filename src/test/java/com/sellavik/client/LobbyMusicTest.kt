/*
 * Checks the lobby audio behind the main screen. A radio mode plays the channel's first mirror,
 * shows the current song, goes quiet while a film plays and resumes after. A local playlist moves
 * on to its next track and fades out when music is turned off. The SomaFm parsers pick streams and
 * keep the last good channel list. The tests read the shell's lobbyAudio player and compare its
 * Robolectric data source, which they see only while the player is playing.
 */
package com.sellavik.client

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class LobbyMusicTest {
    /**
     * These properties are lazy, so the activity is built only after setUp has run Host.boot.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val root by lazy { controller.get().window.decorView }
    /**
     * The shell is the first child of the content view, and its lobbyAudio must be non-null.
     */
    private val audio by lazy { (root.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FlashbackNativeShell).lobbyAudio!! }

    @Before
    fun setUp() = Host.boot()

    /** Opens the Music screen and picks [mode] in its spinner. */
    private fun choose(mode: String) {
        // Music is clicked only when its screen is not already open, so choose can be called twice
        // in one test.
        if (Host.find(root, "Lobby music") == null) Host.click(root, "Music")
        // The spinner is found through the label of whatever mode is current, then set to the
        // index of mode in PLAYLISTS.
        val label = FlashbackLobbyPrefs.playlistLabel(FlashbackLobbyPrefs.mode(Host.app))
        (Host.find(root, label)!!.parent as Spinner).setSelection(FlashbackLobbyPrefs.PLAYLISTS.indexOf(mode))
        Host.idle(100)
    }

    /**
     * Gives null unless a player exists and is playing, so a paused or released player reads as no
     * source.
     */
    private fun source() = audio.player?.takeIf { it.isPlaying }?.let { shadowOf(it).dataSource }

    @Test
    fun radioPlaysFirstMirrorWithNowPlayingAndQuietsInTheater() {
        val mirror = DataSource.toDataSource("https://ice1.somafm.com/secretagent-128-mp3")
        choose("secretagent")
        assertTrue(Host.idleUntil { source() == mirror })
        assertTrue(Host.idleUntil { "Now playing: The Dead Drops - Microfilm" in Host.texts(root) })
        Host.click(root, "Library")
        assertTrue(Host.idleUntil { Host.find(root, "The General: Tightened") != null })
        (Host.find(root, "The General: Tightened")!!.parent as View).performClick()
        assertTrue(Host.idleUntil { Host.find(root, "Ready to stream") != null })
        Host.click(root, "Play")
        // Playing a film releases the lobby player entirely.
        assertTrue(Host.idleUntil { audio.player == null })
        controller.get().onBackPressed()
        // Leaving the theater brings the radio back on the same first mirror.
        assertTrue(Host.idleUntil { source() == mirror })
    }

    @Test
    fun localPlaylistPlaysItsTracksAndOffFadesOut() {
        val tracks = (1..2).map { DataSource.toDataSource("https://app-home.example/hooks/client/lobby/tracks/public-domain-$it.mp3") }
        choose(FlashbackLobbyPrefs.MODE_ALL_YEAR)
        assertTrue(Host.idleUntil { source() in tracks })
        val first = source()
        // Advancing the main looper 181 seconds passes the end of the first track, so the next
        // source must be the other track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181)) // the first track ends
        assertTrue(Host.idleUntil { source() in tracks - first })
        val player = audio.player!!
        choose(FlashbackLobbyPrefs.MODE_OFF)
        // Turning music off starts a fade rather than stopping at once. When the fade ends the
        // player is released, leaving the old instance in END.
        assertNotNull(audio.fadeRunnable)
        assertTrue(Host.idleUntil { audio.player == null })
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun somaFmMends() {
        val channels = """{"channels":[{"id":"x","title":"X","playlists":[
            {"url":"https://aac","format":"aac","quality":"highest"},
            {"url":"https://other","format":"mp3","quality":"odd"},
            {"url":"https://low","format":"mp3","quality":"low"}]}]}"""
        // Of the three playlists, only the mp3 one of low quality is kept. The description comes
        // back empty.
        assertEquals(listOf(SomaFm.Station("x", "X", "", "https://low")), SomaFm.parseChannels(channels))
        // PLS entries come back ordered by their File number, not by their order in the text.
        assertEquals(listOf("https://a", "https://b"), SomaFm.parsePls("[playlist]\r\nFile2=https://b\r\nFile1=https://a\r\nTitle1=A\r\n"))
        assertEquals("Artist - Song", SomaFm.parseNowPlaying("""{"songs":[{"artist":"Artist","title":"Song"}]}"""))
        // Not among the channels: the fallback playlist <id>.pls (the stand-in serves bitrate variants too).
        assertEquals(2, SomaFm.resolveMirrors("secretagent64").size)
        // A channel list that is no JSON: the last good list stands.
        val stations = SomaFm.fetchChannels()!!
        // Non-JSON written here must leave fetchChannels returning the list it already had. The
        // file is deleted afterwards so later fetches see normal data.
        val body = File("stubs/run/somafm-channels.json")
        body.writeText("<html>Down for maintenance</html>")
        try {
            assertEquals(stations, SomaFm.fetchChannels())
        } finally {
            body.delete()
        }
    }
}
