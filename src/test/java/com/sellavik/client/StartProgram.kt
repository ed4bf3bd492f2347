package com.sellavik.client

import android.app.Activity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start of each program under Robolectric, the host: `-Dstart.program=flashback|relay`. It
 * builds the activity, runs it until its first screen stops changing, writes
 * target/start-<program>.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartProgram {
    @Test
    fun start() {
        val program = System.getProperty("start.program", "flashback")
        Host.boot()
        val activityClass: Class<out Activity> =
            if (program == "relay") RelayClientActivity::class.java else MainActivity::class.java
        val activity = Robolectric.buildActivity(activityClass).setup().get()
        val root = activity.window.decorView
        var last = emptyList<String>()
        var stableSince = System.currentTimeMillis()
        Host.idleUntil(90_000) {
            val now = Host.texts(root)
            if (now != last) { last = now; stableSince = System.currentTimeMillis() }
            System.currentTimeMillis() - stableSince > 4_000 && now.none { it.startsWith("Loading") }
        }
        val png = File("target/start-$program.png")
        Host.screenshot(root, png)
        println("== $program: ${png.absolutePath}")
        Host.texts(root).forEach { println(it) }
    }
}
