/*
 * Suspend callback that runs a server check-in, then moves to the main dispatcher to clear the
 * loading flag and report the outcome through onResult. On success it copies the server's stage,
 * blocklist, plan tier and night-light settings into SecureStorage, reschedules night-light
 * alarms, asks a running VPN service to reload, and records deadline and sync times. Offline and
 * error results only produce a message and leave storage untouched.
 */
package com.velvavan.guard.ui

import com.velvavan.guard.data.network.DeadManApiClient
import com.velvavan.guard.data.security.SecureStorage
import com.velvavan.guard.receiver.FailsafeAlarmReceiver

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BiometricCheckInBlock(
    private val activity: MainActivity,
    private val storage: SecureStorage,
    private val onLoading: (Boolean) -> Unit,
    private val onResult: (String) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = DeadManApiClient(activity, storage).checkIn()
        // The switch to Main happens only after the network call returns, and onLoading(false)
        // runs before the when, so it fires for every result type.
        withContext(Dispatchers.Main) {
            onLoading(false)
            when (result) {
                is DeadManApiClient.ApiResult.Success -> {
                    val resolvedStage = result.data.resolvedStage()
                    storage.stage = resolvedStage

                    // Sync protection settings (blocklist, plan tier)
                    result.data.customBlocklist?.let { storage.customBlocklist = it }
                    storage.planTier = result.data.planTier

                    // Night light sync
                    storage.nightLightEnabled = result.data.nightLightEnabled ?: false
                    storage.nightLightStartTime = result.data.nightLightStartTime
                    storage.nightLightEndTime = result.data.nightLightEndTime
                    storage.nightLightAllowWhatsapp = result.data.nightLightAllowWhatsapp ?: false
                    FailsafeAlarmReceiver.scheduleNightLightAlarms(activity)

                    // If VPN is running, signal it to reload
                    if (com.velvavan.guard.vpn.DeadManVpnService.isRunning()) {
                        activity.startService(
                            android.content.Intent(
                                activity,
                                com.velvavan.guard.vpn.DeadManVpnService::class.java
                            ).setAction("com.velvavan.guard.vpn.RELOAD")
                        )
                    }

                    // Update sync metadata
                    val deadlineMs = result.data.nextDeadlineEpochMs()
                    val serverMs = result.data.serverTimeEpochMs()
                    // A deadline of zero or less is treated as absent and leaves the previously
                    // stored deadline sync as it was; the local sync time below is updated
                    // regardless.
                    if (deadlineMs > 0) {
                        storage.storeDeadlineSync(deadlineMs, serverMs)
                    }
                    storage.lastSyncEpochMs = System.currentTimeMillis()
                    onResult("✅ Check-in confirmed — Stage: ${resolvedStage.displayName}")
                }
                is DeadManApiClient.ApiResult.Offline ->
                    onResult("⚠ Offline — check-in queued when network returns")
                is DeadManApiClient.ApiResult.Error ->
                    onResult("⚠ Check-in failed (${result.code}): ${result.message}")
            }
        }
    }
}
