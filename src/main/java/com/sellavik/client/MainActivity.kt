/*
 * Hosts one full-screen FlashbackNativeShell and forwards configuration changes, start and stop,
 * back presses and intents to it. Launch intents and new intents pass through the same check,
 * which can open the seeding screen, the chat, or both.
 */
package com.sellavik.client

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private var flashbackShell: FlashbackNativeShell? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val shell = FlashbackNativeShell(this, "https://app-home.example")
        shell.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        flashbackShell = shell
        setContentView(shell)
        maybeOpenSeeding(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this one instead of the
        // launch intent.
        setIntent(intent)
        maybeOpenSeeding(intent)
    }

    private fun maybeOpenSeeding(intent: Intent?) {
        // Either the boolean extra or the custom action opens seeding. The chat check below runs
        // regardless, so a single intent can trigger both.
        if (intent?.getBooleanExtra("open_seeding", false) == true ||
            intent?.action == "com.sellavik.client.ipfs.OPEN_SEEDING"
        ) {
            flashbackShell?.openSeedingManage()
        }
        // A chat digest notification opens the chat on the channel it names.
        if (intent?.getBooleanExtra(FlashbackChatNotifier.EXTRA_OPEN_CHAT, false) == true) {
            // A missing channel extra falls back to the default channel.
            flashbackShell?.showChat(intent.getStringExtra(FlashbackChatNotifier.EXTRA_CHAT_CHANNEL) ?: FlashbackChatApi.DEFAULT_CHANNEL)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        flashbackShell?.onConfigurationChanged()
    }

    /**
     * The shell's resume and pause follow start and stop, that is, visibility, and pause runs
     * before super.onStop.
     */
    override fun onStart() {
        super.onStart()
        flashbackShell?.onHostResume()
    }

    override fun onStop() {
        flashbackShell?.onHostPause()
        super.onStop()
    }

    override fun onBackPressed() {
        // The shell returns true when it handled back; a null shell or false passes the press to
        // default handling, which may finish the activity.
        if (flashbackShell?.onBackPressed() != true) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Swallow the Settings key
        if (keyCode == KeyEvent.KEYCODE_SETTINGS) {
            // Returning true marks the key as handled, so the system takes no action on it.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
