package com.sellavik.client

/** Version info of a remote app build and its APK download URLs. */
data class RemoteAppVersion(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val apkUrls: Map<String, String> = emptyMap(),
)
