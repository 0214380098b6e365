package com.velvavan.guard.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.velvavan.guard.data.model.Stage
import com.velvavan.guard.data.security.SecureStorage
import com.velvavan.guard.vpn.DeadManVpnService
import java.util.Calendar

/**
 * Fires when an AlarmManager failsafe alarm triggers.
 *
 * This is the backstop for the offline scenario: if the device loses
 * connectivity, this alarm fires at the recorded deadline and escalates locally.
 *
 * Two alarm paths:
 *   deadline alarm               — escalates to STAGE_1_BLACKOUT.
 *   ACTION_NIGHTLIGHT_BOUNDARY   — Night Light start/end boundary; re-schedules
 *                                   itself for the next occurrence and reloads the VPN.
 */
class FailsafeAlarmReceiver : BroadcastReceiver() {

    private val TAG = "FailsafeAlarmReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        Log.w(TAG, "Failsafe alarm fired!")
        val secureStorage = SecureStorage(context)

        // ── Night Light boundary alarm ────────────────────────────────────
        if (intent.action == ACTION_NIGHTLIGHT_BOUNDARY) {
            Log.i(TAG, "Night Light boundary alarm fired (active=${secureStorage.isNightLightActive()})")
            // Re-schedule both boundary alarms for their next occurrence.
            scheduleNightLightAlarms(context)
            // Reload VPN so it re-evaluates nightLightActive.
            if (DeadManVpnService.isRunning()) {
                // The service is already running, so a plain startService delivers RELOAD and no
                // foreground start is needed.
                context.startService(
                    Intent(context, DeadManVpnService::class.java)
                        .setAction("com.velvavan.guard.vpn.RELOAD")
                )
            } else if (secureStorage.isNightLightActive() && secureStorage.bearerToken != null) {
                // If the VPN is not running, it is started only when Night Light is active now and
                // a token exists.
                startVpn(context)
            }
            // The boundary path never changes the stage or deadline state.
            return  // Don't fall through to the deadline escalation path
        }

        val currentStage = secureStorage.stage
        // Once a lockdown stage is set, this alarm never re-escalates or rewrites it. It only
        // makes sure the VPN is up.
        if (currentStage.isLockdownActive()) {
            Log.i(TAG, "Already in lockdown (${currentStage.displayName}) — ensuring VPN is running")
            if (!DeadManVpnService.isRunning() && secureStorage.bearerToken != null) {
                startVpn(context)
            }
            return
        }

        // ── Deadline alarm path ───────────────────────────────────────────
        // Validate that this alarm was not early: check if the stored deadline
        // is actually reached (using calibrated time). If the alarm fired
        // early, the alarm is ignored rather than escalating prematurely.
        val remainingMs = secureStorage.calibratedMsUntilDeadline()
        val deadlineExists = secureStorage.nextDeadlineEpochMs > 0L
        if (deadlineExists) {
            // There is a 5 s tolerance for alarm delivery. 4,000 ms remaining escalates; 6,000 ms
            // is ignored.
            if (remainingMs > 5_000L) {  // More than 5s remaining
                Log.d(TAG, "Failsafe alarm fired early (${remainingMs / 1000}s remaining) — ignoring")
                return
            }
            Log.w(TAG, "FAILSAFE ALARM: Deadline reached offline. Escalating to STAGE_1_BLACKOUT.")
            // These are the same three writes as the boot-time failsafe, and they run before the
            // VPN start, so they persist if the start fails.
            secureStorage.offlineFailsafeTripped = true
            secureStorage.stage = Stage.STAGE_1_BLACKOUT
            secureStorage.vpnShouldRun = true
            startVpn(context)
        } else {
            Log.d(TAG, "No deadline stored — alarm fired spuriously, ignoring")
        }
    }

    private fun startVpn(context: Context) {
        try {
            val intent = Intent(context, DeadManVpnService::class.java)
                .setAction("com.velvavan.guard.vpn.START")
            context.startForegroundService(intent)
            Log.i(TAG, "VPN service started by failsafe alarm")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start VPN from failsafe alarm: ${e.message}")
        }
    }

    companion object {
        // Distinct action so we can tell which alarm fired in onReceive.
        const val ACTION_NIGHTLIGHT_BOUNDARY = "com.velvavan.guard.ACTION_NIGHTLIGHT_BOUNDARY"

        // RequestCodes — must be unique per PendingIntent but stable across calls.
        private const val NL_START_REQ = 2201
        /**
         * START and END need different codes, or one PendingIntent would overwrite the other.
         */
        private const val NL_END_REQ = 2202

        /**
         * Arms the Night Light boundary alarms for the next occurrence of
         * nightLightStartTime and nightLightEndTime, replacing any existing ones.
         * Each alarm re-schedules itself when it fires.
         */
        fun scheduleNightLightAlarms(context: Context) {
            val secureStorage = SecureStorage(context)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Unset times fall back to 22:00 and 06:00.
            val boundaries = listOf(
                NL_START_REQ to (secureStorage.nightLightStartTime ?: "22:00"),
                NL_END_REQ to (secureStorage.nightLightEndTime ?: "06:00")
            )

            for ((requestCode, timeStr) in boundaries) {
                val parts = timeStr.split(":")
                // An unparsable hour skips that boundary entirely. A missing minute becomes 0, so
                // "7" means 07:00.
                val hour = parts.getOrNull(0)?.toIntOrNull() ?: continue
                val minute = parts.getOrNull(1)?.toIntOrNull() ?: 0

                val cal = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, minute)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                    // The 1 s margin pushes a boundary at or just past now to tomorrow. An alarm
                    // rescheduling itself at 22:00:00.4 therefore arms for tomorrow's 22:00
                    // instead of firing again at once.
                    if (timeInMillis <= System.currentTimeMillis() + 1000L) {
                        add(Calendar.DAY_OF_YEAR, 1)
                    }
                }

                // With the same request code, target and action, FLAG_UPDATE_CURRENT returns the
                // existing PendingIntent, so the set call below replaces the old alarm instead of
                // adding one.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    Intent(context, FailsafeAlarmReceiver::class.java)
                        .setAction(ACTION_NIGHTLIGHT_BOUNDARY),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // From API 31, exact alarms need permission, and setExact would throw without it.
                // The inexact call may fire late.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        cal.timeInMillis,
                        pendingIntent
                    )
                } else {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        cal.timeInMillis,
                        pendingIntent
                    )
                }
            }
        }
    }
}
