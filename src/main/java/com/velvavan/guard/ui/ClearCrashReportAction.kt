/*
 * Callback that removes the stored crash stack trace from private preferences, written
 * asynchronously by apply(), and nulls the displayed trace state so the report disappears at once.
 */
package com.velvavan.guard.ui

import android.content.Context

import androidx.compose.runtime.MutableState

internal class ClearCrashReportAction(
    private val context: Context,
    private val crashTrace: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        context.getSharedPreferences(
            "deadman_crash_report", Context.MODE_PRIVATE
        ).edit()
            .remove("last_crash_stack_trace").apply()
        crashTrace.value = null
    }
}
