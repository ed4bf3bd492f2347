/*
 * Reports whether a TCP connection to host and port succeeds within 500 ms, returning false on any
 * exception.
 */
package com.sellavik.client

import java.net.InetSocketAddress
import java.net.Socket

object NetworkModule {
    fun checkPort(host: String, port: Int): Boolean {
        return try {
            val s = Socket()
            s.connect(InetSocketAddress(host, port), 500)
            s.close()
            true
        } catch (e: Exception) { false }
    }
}
