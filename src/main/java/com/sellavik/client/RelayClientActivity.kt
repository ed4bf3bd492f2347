package com.sellavik.client

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Start of the Relay client: its shell is the whole screen. */
class RelayClientActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(RelayClientShell(this))
    }
}
