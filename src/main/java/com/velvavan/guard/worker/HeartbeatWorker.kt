package com.velvavan.guard.worker

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.velvavan.guard.data.model.Stage
import com.velvavan.guard.data.network.DeadManApiClient
import com.velvavan.guard.data.security.SecureStorage
import com.velvavan.guard.receiver.FailsafeAlarmReceiver
import com.velvavan.guard.vpn.DeadManVpnService
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ─────────────────────────────────────────────────────────────────────────────
// HEARTBEAT WORKER
//
// Each cycle:
//   1. Check if a bearer token exists. If not, skip (device not yet registered).
//   2. Poll the server heartbeat.
//   3. On success: update stage, deadline, block-list, Night Light settings,
//      last-sync timestamp, and apply the stage transition.
//   4. On error / offline:
//       a. Log the failure (never crash).
//       b. Check if the cached deadline has already passed (offline failsafe).
//       c. If so, escalate to STAGE_1_BLACKOUT locally and start the VPN.
//       d. Retry on server errors (5xx).
// ─────────────────────────────────────────────────────────────────────────────

class HeartbeatWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val storage by lazy { SecureStorage(context) }
    private val apiClient by lazy { DeadManApiClient(context, storage) }

    companion object {
        private const val TAG = "HeartbeatWorker"
        const val WORK_NAME = "deadman_heartbeat_periodic"
        /**
         * This request code is shared by scheduling and cancelling, so both reach the same
         * PendingIntent.
         */
        const val FAILSAFE_ALARM_REQUEST_CODE = 9001
    }

    // ── Worker entry point ───────────────────────────────────────────────────
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        Log.i(TAG, "HeartbeatWorker started (stage: ${storage.stage.displayName})")

        // 1. Check for bearer token
        val token = storage.bearerToken
        // This returns success rather than retry, so the periodic schedule keeps running until
        // registration.
        if (token.isNullOrBlank()) {
            Log.d(TAG, "No bearer token — skipping sync")
            return@withContext Result.success()
        }

        // 2. Poll server
        when (val apiResult = apiClient.pollHeartbeat()) {
            is DeadManApiClient.ApiResult.Success -> {
                val data = apiResult.data
                val prevStage = storage.stage
                val newStage = data.resolvedStage()

                Log.i(TAG, "Server stage: ${newStage.displayName}")

                // Store custom blocklist if provided
                data.customBlocklist?.let { domains ->
                    storage.customBlocklist = domains
                    Log.d(TAG, "Custom blocklist updated: ${domains.size} domains")
                }

                // Store deadline together with server time for calibration
                val deadlineMs = data.nextDeadlineEpochMs()
                val serverMs  = data.serverTimeEpochMs()  // pass server ms for delta calibration
                // A value of 0 or less means no deadline was sent. The cached deadline and the
                // scheduled alarm are then left as they were.
                if (deadlineMs > 0) {
                    storage.storeDeadlineSync(deadlineMs, serverMs)
                    // Re-schedule AlarmManager with the calibrated deadline
                    scheduleFailsafeAlarm(storage.calibratedDeadlineDeviceEpochMs())
                    Log.i(TAG, "Deadline calibrated: ${Date(storage.calibratedDeadlineDeviceEpochMs())}")
                }

                // Mark sync successful
                storage.lastSyncEpochMs = System.currentTimeMillis()
                // Clearing the flag lets runOfflineFailsafe escalate again during a later outage.
                storage.offlineFailsafeTripped = false   // server is back — clear flag

                // Update plan tier
                storage.planTier = data.planTier

                // Update Night Light
                storage.nightLightEnabled = data.nightLightEnabled ?: false
                // When the server omits the value, the trial credits fall back to 3.
                storage.nightLightTrialCredits = data.nightLightTrialCredits ?: 3
                data.nightLightManualOverride?.let { storage.nightLightManualOverride = it }
                // Schedule/re-schedule the night-light alarm
                FailsafeAlarmReceiver.scheduleNightLightAlarms(context)
                
                // Update Night Light Schedule
                storage.nightLightStartTime = data.nightLightStartTime
                storage.nightLightEndTime = data.nightLightEndTime
                storage.nightLightAllowWhatsapp = data.nightLightAllowWhatsapp ?: false

                // Update VPN endpoint, keeping the stored one if none was sent
                storage.serverUrl = data.serverUrl ?: storage.serverUrl

                // Update stage
                storage.stage = newStage

                // State transition: handle side effects
                applyStageTransition(prevStage, newStage)

                // If VPN is running → signal reload
                if (DeadManVpnService.isRunning()) {
                    // The reload is sent after the stage and lists are stored, so the service
                    // reads the new values.
                    val reloadIntent = Intent(context, DeadManVpnService::class.java)
                        .setAction("com.velvavan.guard.vpn.RELOAD")
                    context.startService(reloadIntent)
                }
            }

            is DeadManApiClient.ApiResult.Offline -> {
                Log.w(TAG, "Device is offline — running offline failsafe check")
                runOfflineFailsafe()
            }

            is DeadManApiClient.ApiResult.Error -> {
                // The offline failsafe runs before the retry decision, so a passed deadline still
                // escalates while WorkManager backs off. Only 5xx codes return retry; any other
                // error code ends the cycle as success.
                Log.e(TAG, "API error ${apiResult.code}: ${apiResult.message}")
                // Still check if deadline passed
                runOfflineFailsafe()
                // Retry on server errors (5xx); don't retry on 4xx
                if (apiResult.code in 500..599) return@withContext Result.retry()
            }
        }

        Result.success()
    }

    // ── Stage transition logic ───────────────────────────────────────────────
    private fun applyStageTransition(prev: Stage, next: Stage) {
        val isNightLightActive = storage.isNightLightActive(System.currentTimeMillis())

        // Branch order matters because the first true condition wins. Entering lockdown sets the
        // should-run flag even while Night Light is active.
        when {
            // Entering any lockdown state from standard modes
            next.isLockdownActive() && !prev.isLockdownActive() -> {
                Log.w(TAG, "ENTERING LOCKDOWN: ${next.displayName}")
                storage.vpnShouldRun = true
                startVpnService()
            }

            // Staying in lockdown (e.g. continuous NL and lockdown overlap)
            (next.isLockdownActive() || isNightLightActive) && 
            (prev.isLockdownActive() || isNightLightActive) -> {
                Log.i(TAG, "Lockdown/Night Light continuing: ${next.displayName}")
                if (!DeadManVpnService.isRunning()) {
                    startVpnService()
                } else {
                    Log.d(TAG, "VPN is running; blocklist reload will be requested after sync")
                }
            }

            // Transitioning back to ACTIVE from lockdown OR Night Light window expires
            !next.isLockdownActive() && !isNightLightActive && prev.isLockdownActive() -> {
                // Reached only when leaving a lockdown stage outside the Night Light window.
                // Clearing the tripped flag lets a later outage escalate again, and the deadline
                // alarm is cancelled.
                Log.i(TAG, "Returned to ACTIVE — stopping shield")
                storage.vpnShouldRun = false
                storage.offlineFailsafeTripped = false
                stopVpnService()
                // If it was an unlock event, tell the VPN service to flush its tunnel
                if (prev.isLockdownActive()) {
                    val flushIntent = Intent(context, DeadManVpnService::class.java)
                        .setAction("com.velvavan.guard.vpn.FLUSH_TUNNEL")
                    context.startService(flushIntent)
                }
                cancelFailsafeAlarm()
            }

            else -> Log.d(TAG, "Stage unchanged: ${next.displayName}")
        }

        // Stage 3 shred dispatch — purge local secrets
        if (next == Stage.STAGE_3_SHRED_DISPATCH) {
            // This runs after the transition side effects, whichever branch matched, so the VPN
            // start request is already issued before secrets are purged.
            Log.w(TAG, "STAGE 3 SHRED: purging local secrets/tokens")
            storage.shredSecrets()
        }
    }

    // ── Offline failsafe ────────────────────────────────────────────────────
    /**
     * Called when the server can't be reached or returns an error. Reads the
     * last cached deadline and compares against the current system clock.
     * No network access required.
     */
    private fun runOfflineFailsafe() {
        // Escalation is one-shot until a successful sync clears the flag. This early return also
        // skips the Night Light check below.
        if (storage.offlineFailsafeTripped) {
            Log.d(TAG, "Offline failsafe already tripped")
            return
        }

        val deviceDeadlineMs = storage.calibratedDeadlineDeviceEpochMs()
        // A value of 0 or less means no deadline has been cached yet.
        if (deviceDeadlineMs <= 0) {
            Log.d(TAG, "No deadline stored — offline failsafe idle")
            return
        }

        val now = System.currentTimeMillis()
        val remaining = deviceDeadlineMs - now

        Log.w(TAG, "Offline failsafe check: ${remaining / 1000}s remaining until deadline")

        // A remaining time of exactly zero already counts as passed.
        if (remaining <= 0) {
            Log.w(TAG, "OFFLINE FAILSAFE TRIGGERED — escalating to STAGE_1_BLACKOUT")
            storage.offlineFailsafeTripped = true
            storage.stage = Stage.STAGE_1_BLACKOUT
            storage.vpnShouldRun = true
            startVpnService()
        }

        // For Night Light: if it's currently within the window, start the VPN
        if (storage.isNightLightActive(now)) {
            // The VPN is started only when a bearer token is stored and the VPN isn't already
            // running.
            if (!DeadManVpnService.isRunning() && storage.bearerToken != null) {
                Log.w(TAG, "NIGHT LIGHT ACTIVE OFFLINE — starting VPN")
                storage.vpnShouldRun = true
                startVpnService()
            }
        }
    }

    // ── VPN service lifecycle ────────────────────────────────────────────────
    private fun startVpnService() {
        // A non-null result is a consent Intent that needs an activity. A background worker can't
        // show it, so the start is skipped.
        if (VpnService.prepare(applicationContext) != null) {
            Log.w(TAG, "VPN permission not granted — skipping VPN service start")
            return
        }
        try {
            val intent = Intent(applicationContext, DeadManVpnService::class.java)
                .setAction("com.velvavan.guard.vpn.START")
            // Starting a foreground service from the background can throw on newer Android
            // versions. The catch keeps the worker from failing.
            applicationContext.startForegroundService(intent)
            Log.i(TAG, "VPN service start requested")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start VPN service: ${e.message}")
        }
    }

    private fun stopVpnService() {
        try {
            val intent = Intent(context, DeadManVpnService::class.java)
                .setAction("com.velvavan.guard.vpn.STOP")
            context.startService(intent)
        } catch (_: Exception) { }
    }

    // ── Helper extension for VPN check ───────────────────────────────────────
    private fun SecureStorage.isNightLightActive(now: Long = System.currentTimeMillis()): Boolean {
        if (!nightLightEnabled) return false
        if (nightLightManualOverride) return true

        // When no time is stored, 22:00 and 06:00 are used. Only the first two characters are
        // parsed as the hour, so "21:45" yields 21.
        val startStr = nightLightStartTime ?: "22:00"
        val endStr = nightLightEndTime ?: "06:00"

        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        
        val startHour = startStr.take(2).toIntOrNull() ?: 22
        val endHour = endStr.take(2).toIntOrNull() ?: 6

        // The end hour is exclusive and minutes are ignored. For example, start "09:30" and end
        // "17:00" give active hours 9 through 16; a window such as 22 to 6 wraps past midnight.
        return if (startHour < endHour) hour in startHour until endHour else hour >= startHour || hour < endHour
    }

    // ── AlarmManager: set precise failsafe alarm ─────────────────────────────
    /**
     * Sets an exact alarm at the device deadline time that fires
     * FailsafeAlarmReceiver, even while the device is idle.
     */
    private fun scheduleFailsafeAlarm(deviceDeadlineEpochMs: Long) {
        if (deviceDeadlineEpochMs <= 0) return
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // A fixed request code with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so
            // rescheduling replaces the previous alarm instead of adding another.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                FAILSAFE_ALARM_REQUEST_CODE,
                Intent(context, FailsafeAlarmReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // RTC_WAKEUP compares against wall-clock epoch ms, matching the calibrated device
            // deadline, and the alarm fires even in Doze.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deviceDeadlineEpochMs, pendingIntent)
            Log.i(TAG, "Failsafe alarm scheduled at ${Date(deviceDeadlineEpochMs)}")
        } catch (se: SecurityException) {
            // From Android 12, exact alarms need SCHEDULE_EXACT_ALARM. Without it this throws, and
            // only the worker's own polling remains.
            Log.w(TAG, "SCHEDULE_EXACT_ALARM permission not granted: ${se.message}")
        } catch (e: Exception) {
            Log.e(TAG, "scheduleFailsafeAlarm failed: ${e.message}")
        }
    }

    private fun cancelFailsafeAlarm() {
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists. The request code
            // and intent must match scheduleFailsafeAlarm for the lookup to find it.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                FAILSAFE_ALARM_REQUEST_CODE,
                Intent(context, FailsafeAlarmReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            ) ?: return
            am.cancel(pendingIntent)
            Log.i(TAG, "Failsafe alarm cancelled")
        } catch (_: Exception) { }
    }
}
