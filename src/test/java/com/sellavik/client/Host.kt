package com.sellavik.client

import android.app.Application
import android.app.Service
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The Android system's part that Robolectric leaves out, for the start and the tests: it creates
 * the androidx.startup provider, points nativeLibraryDir at the node stand-in, gives the
 * MediaPlayer shadow media info for every data source, and runs the services the app starts.
 */
object Host {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private val services = HashMap<String, ServiceController<out Service>>()

    fun boot() {
        services.clear()
        val info = ProviderInfo().apply { authority = "${app.packageName}.androidx-startup" }
        Robolectric.buildContentProvider(InitializationProvider::class.java).create(info)
        System.getProperty("stubs.native")?.let { app.applicationInfo.nativeLibraryDir = it }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(180_000, 100) }
    }

    /** Creates and starts each service the app asked for, and destroys each it stopped. */
    @Suppress("UNCHECKED_CAST")
    fun runServices() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
    }

    fun service(cls: Class<*>): Service? = services[cls.name]?.get()

    /** Runs the main looper, in step with the clock, and the started services until [done] or the timeout. */
    fun idleUntil(timeoutMs: Long = 30_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            runServices()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    fun idle(ms: Long) {
        idleUntil(ms) { false }
    }

    /** The texts of the shown views, in layout order. */
    fun texts(root: View): List<String> {
        if (root.visibility != View.VISIBLE) return emptyList()
        if (root is TextView) return listOf(root.text.toString()).filter { it.isNotBlank() }
        if (root !is ViewGroup) return emptyList()
        return (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
    }

    fun find(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text && root.visibility == View.VISIBLE) return root
        if (root !is ViewGroup) return null
        return (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
    }

    fun click(root: View, text: String) {
        val view = find(root, text) ?: error("no view shows \"$text\" among ${texts(root)}")
        view.performClick()
        idle(100)
    }

    fun screenshot(root: View, file: File) {
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
