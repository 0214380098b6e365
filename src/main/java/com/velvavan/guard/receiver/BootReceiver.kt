package com.velvavan.guard.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.velvavan.guard.data.model.Stage
import com.velvavan.guard.data.security.SecureStorage
import com.velvavan.guard.vpn.DeadManVpnService
import com.velvavan.guard.worker.HeartbeatWorker
import java.util.concurrent.TimeUnit

/**
 * Restores VelvaVan Guard state after device reboot.
 *
 * Responsibilities:
 *   1. Re-enqueue the periodic HeartbeatWorker.
 *   2. If the VPN should run or the device is in a lockdown stage, re-start the VPN service.
 *      This prevents a "reboot to reset" escape of the block.
 *   3. If the token is valid but the deadline has already passed, trip
 *      STAGE_1_BLACKOUT immediately.
 */
class BootReceiver : BroadcastReceiver() {

    private val TAG = "BootReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // AOSP fires BOOT_COMPLETED; HTC variants fire QUICKBOOT_POWERON
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON" -> {
                Log.i(TAG, "Device rebooted — restoring VelvaVan Guard state")

                // SecureStorage is created per broadcast; the receiver holds no state between
                // boots.
                val secureStorage = SecureStorage(context)

                // ── 1. Re-enqueue periodic heartbeat worker ───────────────────
                val periodicRequest = PeriodicWorkRequest.Builder(
                    HeartbeatWorker::class.java,
                    15, TimeUnit.MINUTES,  // minimum 15 min (WorkManager constraint)
                    5, TimeUnit.MINUTES    // flex interval
                ).build()
                // The unique name means a boot never adds a second heartbeat worker. UPDATE keeps
                // the existing schedule and applies this request's parameters to it.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    "deadman_heartbeat_periodic",
                    ExistingPeriodicWorkPolicy.UPDATE,  // UPDATE = update the existing work if already queued
                    periodicRequest
                )
                Log.i(TAG, "Periodic heartbeat worker re-enqueued")

                // ── 2. Restore VPN if vpnShouldRun flag is true OR a lockdown stage is active ──
                val stage = secureStorage.stage
                // Either the stored flag or an active lockdown stage is enough to restore the VPN.
                val shouldRestoreVpn = secureStorage.vpnShouldRun ||
                    stage.isLockdownActive()
                // Nothing is restored without a bearer token.
                if (shouldRestoreVpn && secureStorage.bearerToken != null) {
                    Log.w(TAG, "Restoring VPN shield (stage: ${stage.displayName})")
                    try {
                        val vpnIntent = Intent(context, DeadManVpnService::class.java)
                            .setAction("com.velvavan.guard.vpn.START")
                        // A failed start is caught and logged, so the offline failsafe below still
                        // runs.
                        context.startForegroundService(vpnIntent)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to restore VPN on boot: ${e.message}")
                    }
                }

                // ── 3. Offline-reboot failsafe ────────────────────────────────
                // If the deadline passed while the device was offline and no lockdown
                // stage is stored, trip STAGE_1 now.
                val calibratedMs = secureStorage.calibratedMsUntilDeadline()
                val hasDeadline = secureStorage.nextDeadlineEpochMs > 0L
                // Only an exact 0 from calibratedMsUntilDeadline counts as passed. hasDeadline
                // stops a stored deadline of 0 from being read as expired. A stored lockdown stage
                // is not escalated again, and no second START is sent when step 2 already sent one.
                if (secureStorage.bearerToken != null
                    && calibratedMs == 0L
                    && hasDeadline
                    && !stage.isLockdownActive()) {
                    Log.w(TAG, "BOOT: Deadline passed while offline — tripping stage_1_blackout")
                    // State is written before the service start, so the stage and flags stay set
                    // even if the start throws.
                    secureStorage.offlineFailsafeTripped = true
                    secureStorage.stage = Stage.STAGE_1_BLACKOUT
                    secureStorage.vpnShouldRun = true
                    if (!shouldRestoreVpn) try {
                        context.startForegroundService(
                            Intent(context, DeadManVpnService::class.java)
                                .setAction("com.velvavan.guard.vpn.START")
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to start VPN after boot failsafe: ${e.message}")
                    }
                }
            }
        }
    }
}
