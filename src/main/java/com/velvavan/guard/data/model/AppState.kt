package com.velvavan.guard.data.model

/**
 * What the status screen shows, read from SecureStorage and the VPN service by
 * MainActivity.refreshAppState.
 */
data class AppState(
    val stage: Stage = Stage.ACTIVE,
    val bearerTokenConfigured: Boolean = false,
    val serverUrl: String = "",
    val activeBlockedDomainCount: Int = 0,
    val lastSyncEpochMs: Long = 0L,
    val calibratedDeadlineEpochMs: Long = 0L,
    val isVpnActive: Boolean = false,
    val isOfflineFailsafeActive: Boolean = false,
    val isNightLightActive: Boolean = false,
)
