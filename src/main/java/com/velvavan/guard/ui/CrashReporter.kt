package com.velvavan.guard.ui

import android.app.Activity
import android.content.Context
import android.util.Log

/**
 * Keeps the stack trace of an uncaught crash in plain prefs, where the screen's "Last Crash Report"
 * dialog reads it on the next launch.
 */
object CrashReporter {
    private const val TAG = "CrashReporter"
    private const val PREFS = "deadman_crash_report"
    private const val KEY_STACK_TRACE = "last_crash_stack_trace"

    /** Logs a trace left by the previous run and installs the handler once per process. */
    fun reportPendingCrashFromPreviousRun(activity: Activity) {
        val prefs = activity.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_STACK_TRACE, null)?.let { Log.w(TAG, "Crash from the previous run:\n$it") }

        val previous = Thread.getDefaultUncaughtExceptionHandler()
        if (previous is StoringHandler) return
        Thread.setDefaultUncaughtExceptionHandler(StoringHandler(prefs, previous))
    }

    private class StoringHandler(
        private val prefs: android.content.SharedPreferences,
        private val previous: Thread.UncaughtExceptionHandler?
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            // commit(), not apply(): the process is about to die.
            prefs.edit().putString(KEY_STACK_TRACE, error.stackTraceToString()).commit()
            previous?.uncaughtException(thread, error)
        }
    }
}
