package com.velvavan.guard.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.velvavan.guard.data.model.AppState
import com.velvavan.guard.data.security.SecureStorage
import com.velvavan.guard.ui.theme.VelvaVanTheme
import com.velvavan.guard.vpn.BlocklistManager
import com.velvavan.guard.vpn.DeadManVpnService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainActivity : FragmentActivity() {
    private lateinit var storage: SecureStorage
    /**
     * Starts with a default AppState; the stored values replace it only when refreshAppState runs
     * at the end of onCreate.
     */
    private val _appState = MutableStateFlow(AppState())
    val appState: StateFlow<AppState>
        get() = _appState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        storage = SecureStorage(this)

        // Match the system bars to the dark theme background
        window.statusBarColor = Color.parseColor("#080C0A")
        window.navigationBarColor = Color.parseColor("#080C0A")

        // updateState writes straight into _appState, so the next refreshAppState replaces
        // anything the screen set there.
        setContent {
            VelvaVanTheme {
                DeadManGuardScreen(
                    activity = this,
                    storage = storage,
                    uiStateFlow = _appState,
                    updateState = { _appState.value = it }
                )
            }
        }

        refreshAppState()
    }

    override fun onResume() {
        super.onResume()
        // Stored state and the VPN service's running flag can change while the activity is paused,
        // so every resume re-reads them.
        refreshAppState()
    }

    fun refreshAppState() {
        val blockedCount = BlocklistManager(storage.getCustomBlocklist()).getTotalBlockedCount()
        _appState.value = AppState(
            stage = storage.getStage(),
            isPaired = !storage.getBearerToken().isNullOrBlank(),
            serverUrl = storage.getServerUrl(),
            blockedDomainsCount = blockedCount,
            lastSyncEpochMs = storage.getLastSyncEpochMs(),
            unlockEpochMs = storage.calibratedDeadlineDeviceEpochMs(),
            vpnRunning = DeadManVpnService.isRunning(),
            offlineFailsafeTripped = storage.getOfflineFailsafeTripped(),
            isNightLightActive = storage.isNightLightActive()
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // This code must match the request code used when the VPN consent dialog was launched.
            1001 -> { // VPN permission dialog result
                if (resultCode == RESULT_OK) {
                    // User tapped "Allow" — system authorized VPN.
                    storage.setVpnShouldRun(true)
                    try {
                        val serviceIntent = Intent(this, DeadManVpnService::class.java).apply {
                            action = "com.velvavan.guard.vpn.START"
                        }
                        // Any Throwable from the start call is caught, so a failed start shows an
                        // error instead of crashing the activity.
                        ContextCompat.startForegroundService(this, serviceIntent)
                        refreshAppState()
                    } catch (t: Throwable) {
                        storage.setVpnShouldRun(false)
                        showVpnStartError(this, t)
                    }
                } else {
                    // User tapped "Cancel"
                    storage.setVpnShouldRun(false)
                    Toast.makeText(this, "VPN permission denied", Toast.LENGTH_SHORT).show()
                }
            }
            // Granting notifications goes through the same VPN start and rollback as case 1001.
            1002 -> { // Notification permission result
                if (resultCode == RESULT_OK) {
                    // User granted — now start VPN
                    storage.setVpnShouldRun(true)
                    try {
                        val serviceIntent = Intent(this, DeadManVpnService::class.java).apply {
                            action = "com.velvavan.guard.vpn.START"
                        }
                        ContextCompat.startForegroundService(this, serviceIntent)
                        refreshAppState()
                    } catch (t: Throwable) {
                        storage.setVpnShouldRun(false)
                        showVpnStartError(this, t)
                    }
                } else {
                    // User denied notification — block VPN start
                    storage.setVpnShouldRun(false)
                    Toast.makeText(this, "Notification permission denied — cannot start VPN shield", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
