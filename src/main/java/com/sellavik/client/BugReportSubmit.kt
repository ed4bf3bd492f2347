/*
 * Callable action whose invocation does nothing and returns Unit.
 */
package com.sellavik.client

internal object BugReportSubmit : () -> Unit {
    override fun invoke() = Unit
}
