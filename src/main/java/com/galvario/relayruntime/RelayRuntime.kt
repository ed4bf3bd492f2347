package com.galvario.relayruntime

/**
 * JNI bridge to librelay_runtime.so.
 */
object RelayRuntime {
    init {
        // Runs once on first access to the object, so every external function below is bound
        // before use; if the library is missing, that first access fails instead.
        System.loadLibrary("relay_runtime")
    }

    /**
     * The native side receives these arguments positionally, so their order and types must stay in
     * step with the library's exported signature.
     */
    external fun nativeRunHookWithHost(
        source: String,
        moduleMapJson: String,
        themeYaml: String,
        hooksManifestJson: String,
        file: String,
        themeName: String,
        prefersDark: Boolean,
        displayDensity: Float,
        scaledDensity: Float,
        viewportCssPx: Float,
    ): String?

    external fun nativeInvokeHandler(handlerId: Int): Boolean
    external fun nativeConsumeRenderRequested(): Boolean
    external fun nativeSetTheme(themeName: String)
    external fun nativeGetCurrentTheme(): String
    external fun nativeGetInjectedCss(): String
    external fun nativeGetThemes(): String
    external fun nativeSetThemeAndRender(themeName: String): String

    /** Takes the pending location href from the runtime. */
    private external fun nativeTakeLocationHref(): String?
    private external fun nativeExportLocalStorage(): String?
    private external fun nativeImportLocalStorage(json: String)

    /**
     * Runs a hook with the full host context and returns the result string.
     * Throws if the native call returns null.
     */
    fun runHookWithHost(
        entrySource: String,
        moduleMapJson: String = "{}",
        themeYaml: String = "",
        hooksManifestJson: String = "{}",
        file: String = "",
        themeName: String = "",
        prefersDark: Boolean = false,
        displayDensity: Float = 2.0f,
        scaledDensity: Float = 2.0f,
        viewportCssPx: Float = 0f,
    ): String {
        // A null from the native side becomes an exception, so callers always get a non-null
        // String.
        return nativeRunHookWithHost(
            entrySource,
            moduleMapJson,
            themeYaml,
            hooksManifestJson,
            file,
            themeName,
            prefersDark,
            displayDensity,
            scaledDensity,
            viewportCssPx,
        ) ?: throw RuntimeException("runHookWithHost returned null")
    }

    /**
     * Invokes the handler registered under [handlerId].
     * Throws an exception if the native call reports failure.
     */
    fun invokeHandler(handlerId: Int) {
        // A false result becomes an exception that carries the id, so a failed handler cannot pass
        // silently.
        if (!nativeInvokeHandler(handlerId)) {
            throw RuntimeException("invokeHandler failed for id=$handlerId")
        }
    }

    /** Returns and clears the render-requested flag. */
    fun consumeRenderRequested(): Boolean = nativeConsumeRenderRequested()

    /** Sets the current theme name. */
    fun setTheme(themeName: String) = nativeSetTheme(themeName)

    /** Returns the currently-active theme name. */
    fun getCurrentTheme(): String = nativeGetCurrentTheme()

    /** Returns the CSS to inject for the active theme. */
    fun getInjectedCss(): String = nativeGetInjectedCss()

    /** Returns the available themes as a string. */
    fun getThemes(): String = nativeGetThemes()

    /** Sets the active theme and returns the rendered result. */
    fun setThemeAndRender(themeName: String): String = nativeSetThemeAndRender(themeName)

    /** Pending location href, trimmed, or empty if none or on error. */
    fun takeLocationHref(): String = runCatching { nativeTakeLocationHref()?.trim().orEmpty() }.getOrDefault("")

    /** `localStorage` exported as a JSON object string; `{}` if empty or on error. */
    fun exportLocalStorage(): String = runCatching {
        // runCatching catches any Throwable, including a link error from the native call. An empty
        // export is treated like null, so callers always get a JSON object string.
        nativeExportLocalStorage()?.takeIf { it.isNotEmpty() } ?: "{}"
    }.getOrDefault("{}")

    /** Imports `localStorage` values from a JSON object string, ignoring errors. */
    fun importLocalStorage(json: String) {
        runCatching { nativeImportLocalStorage(json) }
    }
}
