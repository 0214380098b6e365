/*
 * Shows the guard's state on one Compose screen and lets the user save credentials, switch the VPN
 * shield on or off, adjust the night light and check in by biometrics. MainActivity holds a single
 * AppState flow that refreshAppState rebuilds from SecureStorage and
 * DeadManVpnService.isRunning(). The screen collects that flow, refreshes it once a second and
 * after each user action. Turning the shield on goes through requestVpnActivation. When the
 * system's VPN consent or the notification permission is needed, the answer comes back through
 * onActivityResult, which starts the service. Heartbeat work is kept on a periodic schedule and is
 * also queued once each time the configuration is saved.
 */
package com.velvavan.guard.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.velvavan.guard.data.model.AppState
import com.velvavan.guard.data.model.Stage
import com.velvavan.guard.data.security.SecureStorage
import com.velvavan.guard.ui.theme.TerminalAmber
import com.velvavan.guard.ui.theme.TerminalBlack
import com.velvavan.guard.ui.theme.TerminalBorder
import com.velvavan.guard.ui.theme.TerminalGreen
import com.velvavan.guard.ui.theme.TerminalGreenDim
import com.velvavan.guard.ui.theme.TerminalRed
import com.velvavan.guard.ui.theme.TerminalTextDim
import com.velvavan.guard.ui.theme.TerminalWhite
import com.velvavan.guard.vpn.DeadManVpnService
import com.velvavan.guard.worker.HeartbeatWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import android.graphics.Color as AndroidColor
import com.velvavan.guard.ui.theme.VelvaVanTheme
import com.velvavan.guard.vpn.BlocklistManager
import kotlinx.coroutines.flow.StateFlow

/**
 * MainActivity — Purely Compose, single-screen.
 *
 * This app is a Digital Dead-Man's Switch / DNS Firewall Shield.
 *
 * UI responsibilities:
 *   - Display the current stage as a prominent color-coded banner
 *   - Show last sync timestamp and the countdown to the deadline
 *   - Allow the user to configure the Bearer Token and server URL
 *   - Trigger Biometric Check-In when manual check-in is needed
 *   - Reflect the real isVpnActive state from AppState (single source of truth)
 *
 * VPN activation flow:
 *   1. User taps "ACTIVATE SHIELD"
 *   2. VpnService.prepare(this) is called
 *   3. If a system dialog is needed, the user must approve it
 *   4. Once approved, DeadManVpnService is started as a foreground service with the START action
 *
 * Biometric Check-In:
 *   Uses androidx.biometric.BiometricPrompt with BIOMETRIC_STRONG or the device credential.
 */
@SuppressLint("CustomSplashScreen")
class MainActivity : FragmentActivity() {
    /**
     * Assigned in onCreate before anything reads it. refreshAppState, the polling loop and every
     * panel use it, so any read before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var storage: SecureStorage
    /**
     * Starts as a default AppState, so the first collection shows defaults until refreshAppState
     * replaces it. Each refresh swaps in a whole new object rather than changing fields.
     */
    private val _appState = MutableStateFlow(AppState())
    /**
     * Read-only view of the same flow for callers outside the activity. The screen is handed the
     * mutable flow directly.
     */
    val appState: StateFlow<AppState>
        get() = _appState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before storage and the UI are set up, so a crash saved by the previous run is
        // handled first on this launch.
        CrashReporter.reportPendingCrashFromPreviousRun(this)
        // Must come before the setContent block and refreshAppState, because both read storage
        // through the lateinit field.
        storage = SecureStorage(this)
        // The periodic heartbeat runs from the first launch on; KEEP leaves a schedule that exists.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            HeartbeatWorker.WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(HeartbeatWorker::class.java, 15, TimeUnit.MINUTES, 5, TimeUnit.MINUTES).build()
        )

        // Match the system bars to the dark theme background
        window.statusBarColor = AndroidColor.parseColor("#080C0A")
        // The same colour string is used for the status bar on the line above, so the bars at the
        // top and bottom of the screen match.
        window.navigationBarColor = AndroidColor.parseColor("#080C0A")

        // The screen gets the activity itself so it can call refreshAppState, and it also calls
        // requestVpnActivation, which uses the activity's startActivityForResult and
        // requestPermissions.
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

        // Fills the flow from storage as soon as the content is set, so the first real values do
        // not wait for the polling loop's first one-second delay.
        refreshAppState()
    }

    override fun onResume() {
        super.onResume()
        // Picks up changes made while the activity was in the background, such as the service
        // stopping or the stage changing from a heartbeat.
        refreshAppState()
    }

    /**
     * Rebuilds the full state on each call with no caching. It builds a BlocklistManager from the
     * custom blocklist just to count domains, and it runs on the main thread once a second while
     * the screen is shown.
     */
    fun refreshAppState() {
        // The count covers the custom list as this BlocklistManager sees it, which the status row
        // labels as default plus synced.
        val blockedCount = BlocklistManager(storage.customBlocklist).totalBlockedCount
        // A token that is null, empty or only whitespace counts as not configured. That turns off
        // both the shield button and the check-in button.
        _appState.value = AppState(
            stage = storage.stage,
            bearerTokenConfigured = !storage.bearerToken.isNullOrBlank(),
            serverUrl = storage.serverUrl,
            activeBlockedDomainCount = blockedCount,
            lastSyncEpochMs = storage.lastSyncEpochMs,
            calibratedDeadlineEpochMs = storage.calibratedDeadlineDeviceEpochMs(),
            isVpnActive = DeadManVpnService.isRunning(),
            isOfflineFailsafeActive = storage.offlineFailsafeTripped,
            isNightLightActive = storage.isNightLightActive()
        )
    }

    // Android answers the notification permission request (1002) here; onActivityResult handles it.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The base class is called first, then the answer is turned into the same result-code form
        // that the VPN consent dialog uses.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults array, which Android can deliver when the request is interrupted,
        // gives null here and counts as denied.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        // Sends the answer through onActivityResult with no intent, so both permission paths share
        // one handler. It relies on the two request codes being different.
        onActivityResult(requestCode, if (granted) RESULT_OK else RESULT_CANCELED, null)
    }

    /**
     * Handles both request codes. Any other code only reaches the base class and is otherwise
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Reached once the user answers the system VPN consent dialog that
            // requestVpnActivation opened.
            VPN_PERMISSION_REQUEST_CODE -> { // VPN permission dialog result
                // RESULT_OK means the system now allows this app to run as a VPN. From then on,
                // VpnService.prepare returns null for later activations.
                if (resultCode == RESULT_OK) {
                    // User tapped "Allow" — system authorized VPN.
                    storage.vpnShouldRun = true
                    // The run flag is set before the start attempt and cleared again in the catch
                    // block, so a failed start does not leave it set to true.
                    try {
                        val serviceIntent = Intent(this, DeadManVpnService::class.java).apply {
                            action = "com.velvavan.guard.vpn.START"
                        }
                        // A foreground-service start: on Android 8 and later the service has to
                        // call startForeground soon after it begins.
                        ContextCompat.startForegroundService(this, serviceIntent)
                        // Refreshes at once so the shield row can change without waiting for the
                        // next poll. The service's own running flag may still report false at this
                        // moment.
                        refreshAppState()
                    } catch (t: Throwable) {
                        storage.vpnShouldRun = false
                        // The Throwable is logged and its message shown in a toast. The user stays
                        // on the screen with the shield off.
                        showVpnStartError(this, t)
                    }
                } else {
                    // User tapped "Cancel"
                    storage.vpnShouldRun = false
                    // Clears the flag as well, so a flag left true by an earlier session is
                    // removed when the user refuses consent.
                    Toast.makeText(this, "VPN permission denied", Toast.LENGTH_SHORT).show()
                }
            }
            // Reached only from requestVpnActivation on API 33 and above, after VPN consent
            // already exists, and then through onRequestPermissionsResult.
            NOTIFICATION_PERMISSION_REQUEST_CODE -> { // Notification permission result
                // The steps below are the same as in the VPN branch: set the flag, start the
                // foreground service, refresh, and roll back if anything throws.
                if (resultCode == RESULT_OK) {
                    // User granted — now start VPN
                    storage.vpnShouldRun = true
                    try {
                        val serviceIntent = Intent(this, DeadManVpnService::class.java).apply {
                            action = "com.velvavan.guard.vpn.START"
                        }
                        ContextCompat.startForegroundService(this, serviceIntent)
                        refreshAppState()
                    } catch (t: Throwable) {
                        storage.vpnShouldRun = false
                        showVpnStartError(this, t)
                    }
                } else {
                    // User denied notification — block VPN start
                    storage.vpnShouldRun = false
                    // A denial clears the flag, so no service is started, and the toast says the
                    // notification permission is the reason.
                    Toast.makeText(this, "Notification permission denied — cannot start VPN shield", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}

// =========================================================================
// Compose UI
// =========================================================================

@Composable
fun DeadManGuardScreen(
    activity: MainActivity,
    storage: SecureStorage,
    uiStateFlow: MutableStateFlow<AppState>,
    updateState: (AppState) -> Unit
) {
    // Each new value pushed by refreshAppState recomposes the screen from here.
    val state by uiStateFlow.collectAsState()
    val context = LocalContext.current
    // Tied to this composition. Coroutines started on it, including the biometric check-in work,
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Read once when first composed. The dialog shows while this holds a non-null trace and
    // disappears once the value becomes null.
    val crashTrace = remember {
        mutableStateOf(
            context.getSharedPreferences("deadman_crash_report", Context.MODE_PRIVATE)
                .getString("last_crash_stack_trace", null)
        )
    }

    // Status and biometric state
    val statusMessage = remember { mutableStateOf<String?>("") }
    // Controls the check-in button's spinner and disabled state. It is set through
    // SetBiometricLoadingAction from the biometric callbacks.
    val isBiometricLoading = remember { mutableStateOf(false) }
    // Poll running status to keep the UI reflecting the ACTUAL kernel network state
    LaunchedEffect(Unit) {
        // Keyed on Unit, so one loop runs for the life of the composition and is cancelled when it
        // leaves. Each pass waits one second and then rebuilds the state.
        while (true) {
            delay(1000L)
            activity.refreshAppState()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // The same ClearCrashReportAction is used for both the outside dismiss and the Dismiss
        // button, so the two ways of closing behave the same.
        crashTrace.value?.let { trace ->
            AlertDialog(
                onDismissRequest = ClearCrashReportAction(context, crashTrace),
                title = { Text("Last Crash Report") },
                text = {
                    Text(
                        text = trace,
                        modifier = Modifier
                            .heightIn(max = 400.dp)
                            .verticalScroll(rememberScrollState()),
                        fontFamily = FontFamily.Monospace,
                        fontSize = 11.sp
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = ClearCrashReportAction(context, crashTrace)
                    ) {
                        Text("Dismiss")
                    }
                }
            )
        }
        // Scrolls vertically, so the stacked panels stay reachable on short screens. The crash
        // dialog is drawn above it inside the same Box.
        Column(
            modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {

        // ── Terminal Header ──────────────────────────────────────────────
        TerminalHeader()

        Spacer(Modifier.height(16.dp))

        // ── Stage Banner ─────────────────────────────────────────────────
        StageBanner(stage = state.stage)

        Spacer(Modifier.height(16.dp))

        // ── Status Panel ─────────────────────────────────────────────────
        StatusPanel(state = state)

        Spacer(Modifier.height(16.dp))

        // ── Configuration Panel ──────────────────────────────────────────
        ConfigPanel(
            storage = storage,
            onSaved = { activity.refreshAppState() }
        )

        Spacer(Modifier.height(16.dp))

        // ── Night Light Dashboard Panel ──────────────────────────────────
        NightLightPanel(
            storage = storage,
            onNightLightChanged = { activity.refreshAppState() }
        )
        Spacer(Modifier.height(16.dp))

        // ── Status Message ───────────────────────────────────────────────
        val message = statusMessage.value.orEmpty()
        // statusMessage starts as an empty string, and orEmpty also turns null into empty, so no
        // message row appears until an action sets text.
        if (message.isNotEmpty()) {
            // Text that starts with a check mark is shown in green. Anything else, including the
            // warnings from the biometric flow, is shown in amber.
            Text(
                text = message,
                color = if (message.startsWith("✓") || message.startsWith("✅"))
                    TerminalGreen else TerminalAmber,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
            )
            Spacer(Modifier.height(8.dp))
        }

        // ── Activate / Stop VPN ──────────────────────────────────────────
        VpnToggleButton(
            isVpnActive     = state.isVpnActive,
            isConfigured    = state.bearerTokenConfigured,
            onActivate      = {
                requestVpnActivation(activity, storage, ActivateShieldAction(activity, statusMessage))
            },
            onDeactivate    = {
                storage.vpnShouldRun = false
                stopVpnService(context)
                activity.refreshAppState()
                statusMessage.value = "Shield deactivated"
            }
        )

        // The deactivate branch clears the run flag before sending STOP, so nothing that reads the
        // flag sees a stale true while the service shuts down.
        Spacer(Modifier.height(12.dp))

        // ── Biometric Check-In (Manual Fallback) ─────────────────────────
        BiometricCheckInButton(
            isLoading    = isBiometricLoading.value,
            isConfigured = state.bearerTokenConfigured,
            onCheckIn    = {
                launchBiometricCheckIn(
                    activity    = activity,
                    storage     = storage,
                    onLoading   = SetBiometricLoadingAction(isBiometricLoading),
                    onResult    = ShowStatusAndRefreshAction(activity, statusMessage),
                    scope       = scope
                )
            }
        )

        // The footer below is fixed text and does not depend on state.
        Spacer(Modifier.height(24.dp))

        // ── Footer ───────────────────────────────────────────────────────
        Text(
            text       = "VelvaVan Guard v1.0.0 • Local VPN • Zero External Proxy",
            color      = TerminalTextDim,
            style      = MaterialTheme.typography.labelSmall,
            textAlign  = TextAlign.Center,
            modifier   = Modifier.fillMaxWidth()
        )
        }
    }
}

// =========================================================================
// Composable Components
// =========================================================================

/** Programmatic terminal-style header. No bitmaps. */
@Composable
private fun TerminalHeader() {
    // Animated blinking cursor via infinite alpha animation
    val infiniteTransition = rememberInfiniteTransition(label = "blink")
    // Fades the cursor's alpha from 1 to 0.3 over 800 ms and back again, so one full blink takes
    // 1.6 seconds.
    val cursorAlpha by infiniteTransition.animateFloat(
        initialValue  = 1f,
        targetValue   = 0.3f,
        animationSpec = infiniteRepeatable(
            animation  = tween(800, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "cursor_blink"
    )

    Column(
        horizontalAlignment   = Alignment.CenterHorizontally,
        verticalArrangement   = Arrangement.Top
    ) {
        // Shield icon — vector, not bitmap
        Icon(
            imageVector       = Icons.Default.Shield,
            contentDescription = "Shield",
            modifier          = Modifier.size(48.dp),
            tint              = TerminalGreen
        )

        Spacer(Modifier.height(8.dp))

        Text(
            text       = "VELVAVAN GUARD",
            color      = TerminalGreen,
            fontSize   = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 3.sp
        )

        // Terminal cursor line
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text       = "> DNS FIREWALL SHIELD ",
                color      = TerminalGreenDim,
                fontSize   = 11.sp,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 1.sp
            )
            // Only this block character uses the animated alpha. The prompt text beside it stays
            // fully opaque.
            Text(
                text     = "█", // Unicode block cursor
                color    = TerminalGreen,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.alpha(cursorAlpha)
            )
        }
    }
}

/** Full-width color-coded stage banner. Programmatic design only. */
@Composable
private fun StageBanner(stage: Stage) {
    // The when has no else branch, so it has to cover every Stage value. A new stage will not
    // compile until it gets a colour triple here.
    val (bgColor, contentColor, icon) = when (stage) {
        // Only the active stage uses the theme's surface colour. The three alarm stages use fixed
        // dark tints with amber or red content.
        Stage.ACTIVE              -> Triple(MaterialTheme.colorScheme.surface, TerminalGreen, Icons.Default.CheckCircle)
        Stage.STAGE_1_BLACKOUT    -> Triple(Color(0xFF1A1200), TerminalAmber, Icons.Default.Warning)
        Stage.STAGE_2_LOCK_ALERT  -> Triple(Color(0xFF1A0A00), TerminalAmber, Icons.Default.Lock)
        Stage.STAGE_3_SHRED_DISPATCH -> Triple(Color(0xFF1A0008), TerminalRed, Icons.Default.Lock)
    }

    // The border uses the content colour at half alpha, so it always matches the icon and the
    // text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgColor, RoundedCornerShape(4.dp))
            .border(1.dp, contentColor.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment     = Alignment.CenterVertically
        ) {
            Icon(
                imageVector        = icon,
                contentDescription = null,
                modifier           = Modifier.size(20.dp),
                tint               = contentColor
            )
            Spacer(Modifier.width(10.dp))
            // Keyed on the display name, so the transition runs only when the name text changes,
            // not on every recomposition.
            AnimatedContent(
                targetState   = stage.displayName,
                transitionSpec = StageBannerTransition,
                label         = "stage_name"
            ) { stageName ->
                Text(
                    text          = stageName,
                    color         = contentColor,
                    fontSize      = 18.sp,
                    fontFamily    = FontFamily.Monospace,
                    fontWeight    = FontWeight.Bold,
                    letterSpacing = 2.sp
                )
            }
        }
    }
}

/** Status information panel using real state data. */
@Composable
private fun StatusPanel(state: AppState) {
    // The clock restarts with each new state, then ticks once a second, so the countdown advances
    // while the screen is shown.
    val now by produceState(System.currentTimeMillis(), state) {
        // Keyed on state, so each new AppState restarts the loop with a fresh time reading. The
        // ticks in between keep the countdown moving.
        while (true) {
            value = System.currentTimeMillis()
            delay(1000L)
        }
    }
    // A deadline of zero or less means none is known and gives −1. A deadline that has passed is
    // held at 0. For example, a deadline 90 minutes away gives 5,400,000 ms and shows 01:30:00 in
    // green.
    val remainingMs = if (state.calibratedDeadlineEpochMs > 0)
        maxOf(0L, state.calibratedDeadlineEpochMs - now) else -1L

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(4.dp))
            .border(1.dp, TerminalBorder, RoundedCornerShape(4.dp))
            .padding(16.dp)
    ) {
        StatusRow(
            label = "SHIELD",
            value = if (state.isVpnActive) "● ACTIVE" else "○ INACTIVE",
            valueColor = if (state.isVpnActive) TerminalGreen else TerminalTextDim
        )
        TerminalDivider()
        StatusRow(
            label = "BLOCKED DOMAINS",
            value = "${state.activeBlockedDomainCount} (default + synced)",
            valueColor = TerminalWhite
        )
        TerminalDivider()
        // Only the time of day is shown, so a sync from an earlier day looks the same as one from
        // today. A stored value of zero or less shows NEVER.
        val lastSync = if (state.lastSyncEpochMs > 0)
            SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(state.lastSyncEpochMs))
        else "NEVER"
        StatusRow("LAST SYNC", lastSync, TerminalTextDim)
        TerminalDivider()
        StatusRow(
            label = "DEADLINE IN",
            value = when {
                // −1 is the marker for no deadline known. It is checked first so the amber test
                // further down never sees a negative value.
                remainingMs < 0 -> "--:--:--"
                remainingMs == 0L -> "00:00:00 — DEADLINE REACHED"
                else -> formatCountdown(remainingMs)
            },
            valueColor = when {
                remainingMs < 0        -> TerminalTextDim
                // Under one hour left, including the reached case of 0, the value turns amber. For
                // example, 30 minutes left, or 1,800,000 ms, shows 00:30:00 in amber.
                remainingMs < 3600000L -> TerminalAmber
                else                   -> TerminalGreen
            }
        )
        // Extra rows appear only when their flags are set, and each one adds its own divider in
        // front.
        if (state.isOfflineFailsafeActive) {
            TerminalDivider()
            StatusRow("FAILSAFE", "⚡ OFFLINE TRIPPED", TerminalAmber)
        }
        if (state.isNightLightActive) {
            TerminalDivider()
            StatusRow("NIGHT LIGHT", "🌙 ACTIVE", TerminalGreen)
        }
    }
}

@Composable
private fun StatusRow(label: String, value: String, valueColor: Color) {
    // The label gets 42% and the value 58% of the width that remains after the fixed middle ">"
    // column.
    Row(
        modifier              = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment     = Alignment.CenterVertically
    ) {
        Text(
            text       = label,
            style      = MaterialTheme.typography.labelMedium,
            modifier   = Modifier.weight(0.42f)
        )
        Text(
            text       = ">",
            color      = TerminalGreenDim,
            style      = MaterialTheme.typography.labelMedium,
            modifier   = Modifier.padding(horizontal = 4.dp)
        )
        // Right-aligned and kept to one line with an ellipsis, so long values such as the
        // deadline-reached text are cut off rather than wrapping.
        Text(
            text                 = value,
            color                = valueColor,
            fontSize             = 11.sp,
            fontFamily           = FontFamily.Monospace,
            fontWeight           = FontWeight.Bold,
            modifier             = Modifier.weight(0.58f),
            textAlign            = TextAlign.End,
            overflow             = TextOverflow.Ellipsis,
            maxLines             = 1
        )
    }
}

@Composable
private fun TerminalDivider() {
    Divider(
        modifier  = Modifier.padding(vertical = 2.dp),
        color     = TerminalBorder,
        thickness = 0.5.dp
    )
}

// =========================================================================
// Configuration Panel
// =========================================================================

@Composable
private fun ConfigPanel(storage: SecureStorage, onSaved: () -> Unit) {
    // The fields are seeded from storage only once, when first composed. Later changes to storage
    // made elsewhere do not show in them until the panel is composed again.
    val context = LocalContext.current
    var bearerToken by remember { mutableStateOf(storage.bearerToken ?: "") }
    var serverUrl by remember { mutableStateOf(storage.serverUrl) }
    val tokenVisible = remember { mutableStateOf(false) }
    // Set after a save and cleared by any edit, so the button shows SAVED only while the fields
    // still match what was written.
    var saveSuccess by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(4.dp))
            .border(1.dp, TerminalBorder, RoundedCornerShape(4.dp))
            .padding(16.dp)
    ) {
        Text(
            text     = "[ CONFIGURATION ]",
            style    = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(bottom = 12.dp)
        )

        // Bearer Token field
        OutlinedTextField(
            value         = bearerToken,
            onValueChange = { bearerToken = it; saveSuccess = false },
            modifier      = Modifier.fillMaxWidth(),
            visualTransformation = if (tokenVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine    = true,
            colors        = terminalTextFieldColors(),
            trailingIcon  = {
                IconButton(onClick = ToggleShowTokenAction(tokenVisible)) { TokenVisibilityIcon(tokenVisible)() }
            },
            label       = { Text("Bearer Token") },
            placeholder = { Text("Bearer Token", style = MaterialTheme.typography.bodySmall) }
        )

        Spacer(Modifier.height(10.dp))

        OutlinedTextField(
            value          = serverUrl,
            onValueChange  = { serverUrl = it; saveSuccess = false },
            modifier       = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine     = true,
            colors         = terminalTextFieldColors(),
            label          = { Text("Server URL") },
            placeholder    = { Text("https://server.example", style = MaterialTheme.typography.bodySmall) }
        )

        Spacer(Modifier.height(12.dp))

        Button(
            onClick   = {
                // Input may be "serverUrl|token"; a blank URL part falls back to the default server
                val rawToken = bearerToken.trim()
                val parts = rawToken.split("|", limit = 2)
                val finalToken = if (parts.size == 2) parts[1].ifBlank { null } else rawToken.ifEmpty { null }
                val finalUrl = if (parts.size == 2) parts[0].ifBlank { "https://core.example" } else serverUrl
                
                storage.bearerToken = finalToken
                storage.serverUrl = finalUrl
                // Run a heartbeat now that config is saved
                val workRequest = OneTimeWorkRequest.Builder(HeartbeatWorker::class.java).build()
                WorkManager.getInstance(context).enqueue(workRequest)

                // Reload running VPN service to apply dynamic and default blocklists
                if (DeadManVpnService.isRunning()) {
                    // Sent only when the service reports itself as running, so saving while the
                    // shield is off never starts the service.
                    val intent = Intent(context, DeadManVpnService::class.java).apply {
                        action = "com.velvavan.guard.vpn.RELOAD"
                    }
                    try {
                        // A plain startService call, not a foreground start, because the service
                        // is already running and only needs the RELOAD action.
                        context.startService(intent)
                    } catch (error: SecurityException) {
                        // Both caught exception types lead to the same log entry and toast. The
                        // configuration has already been written to storage by this point.
                        Log.e("MainActivity", "Unable to reload VPN blocklist", error)
                        Toast.makeText(
                            context,
                            "Configuration saved, but the shield could not reload its blocklist",
                            Toast.LENGTH_LONG
                        ).show()
                    } catch (error: IllegalStateException) {
                        Log.e("MainActivity", "Unable to reload VPN blocklist", error)
                        Toast.makeText(
                            context,
                            "Configuration saved, but the shield could not reload its blocklist",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                saveSuccess = true
                onSaved()
            },
            modifier      = Modifier.fillMaxWidth(),
            colors        = ButtonDefaults.buttonColors(
                containerColor = if (saveSuccess) TerminalGreenDim else TerminalBorder,
                contentColor   = TerminalGreen
            ),
            shape = RoundedCornerShape(4.dp)
        ) {
            // The label and the container colour follow saveSuccess, so editing either field turns
            // the button back to its unsaved look.
            Text(
                text          = if (saveSuccess) "✓ SAVED" else "SAVE CONFIGURATION",
                fontFamily    = FontFamily.Monospace,
                fontWeight    = FontWeight.Bold,
                fontSize      = 12.sp,
                letterSpacing = 1.sp
            )
        }
    }
}

// =========================================================================
// Night Light Panel
// =========================================================================

@Composable
private fun NightLightPanel(storage: SecureStorage, onNightLightChanged: () -> Unit) {
    val context = LocalContext.current
    // Like the configuration panel, the checkbox values are read from storage once and then kept
    // locally.
    var manualOverride by remember { mutableStateOf(storage.nightLightManualOverride) }
    var allowWhatsapp by remember { mutableStateOf(storage.nightLightAllowWhatsapp) }
    var saveSuccess by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(4.dp))
            .border(1.dp, TerminalBorder, RoundedCornerShape(4.dp))
            .padding(16.dp)
    ) {
        Text(
            text = "[ NIGHT LIGHT ]",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(bottom = 12.dp)
        )

        // Plan Status
        val planTextValue = if (storage.planTier == "free") {
            "Free Trial Nights: ${storage.nightLightTrialCredits}"
        } else {
            "Night Light: Unlimited (Pro Plan)"
        }
        // planTier is read from storage on every recomposition. Only the exact value "free" shows
        // trial credits, and any other value shows the Pro line.
        Text(
            text = planTextValue,
            color = TerminalWhite,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(bottom = 8.dp)
        )

        // Manual Override Toggle
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Manual Override", fontFamily = FontFamily.Monospace, fontSize = 11.sp)
            // Storage is written before the reload request, so the service reads the new override
            // when it handles RELOAD. The local state updates after that.
            Checkbox(
                checked = manualOverride,
                onCheckedChange = {
                    storage.nightLightManualOverride = it
                    if (DeadManVpnService.isRunning()) {
                        val intent = Intent(context, DeadManVpnService::class.java).apply {
                            action = "com.velvavan.guard.vpn.RELOAD"
                        }
                        context.startService(intent)
                    }
                    manualOverride = it
                    saveSuccess = false
                }
            )
        }

        // Allow WhatsApp Overnight Toggle
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Allow WhatsApp Overnight", fontFamily = FontFamily.Monospace, fontSize = 11.sp)
            // Only the stored value changes here. No reload is sent, unlike the manual override
            // checkbox.
            Checkbox(
                checked = allowWhatsapp,
                onCheckedChange = {
                    allowWhatsapp = it
                    storage.nightLightAllowWhatsapp = it
                    saveSuccess = false
                }
            )
        }

        Spacer(Modifier.height(8.dp))

        // Schedule Display
        val startH = storage.nightLightStartTime?.take(2)?.toIntOrNull() ?: 22
        // Only the first two characters are parsed as the hour, and the minutes are dropped.
        // "07:30" gives 7. "9:30" gives "9:", which does not parse, so the default applies, as it
        // does for null: 22 for the start and 6 for the end.
        val endH = storage.nightLightEndTime?.take(2)?.toIntOrNull() ?: 6
        // Hours are padded to two digits and always shown with :00. For example, start 7 and end 6
        // shows "Active: 07:00 - 06:00".
        val scheduleText = "Active: ${startH.toString().padStart(2, '0')}:00 - ${endH.toString().padStart(2, '0')}:00"
        Text(
            scheduleText,
            color = TerminalTextDim,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 8.dp)
        )

        // Action Button
        Button(
            onClick = {
                saveSuccess = true
                onNightLightChanged()
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (saveSuccess) TerminalGreenDim else TerminalBorder,
                contentColor = TerminalGreen
            ),
            shape = RoundedCornerShape(4.dp)
        ) {
            // Both checkboxes already save when ticked. This button only refreshes the app state
            // and shows the updated label.
            Text(
                text = if (saveSuccess) "✓ NIGHT LIGHT UPDATED" else "UPDATE NIGHT LIGHT",
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp,
                letterSpacing = 1.sp
            )
        }
    }
}

@Composable
private fun terminalTextFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor             = TerminalWhite,
    unfocusedTextColor           = TerminalWhite,
    focusedBorderColor           = TerminalGreen,
    unfocusedBorderColor         = TerminalBorder,
    focusedLabelColor            = TerminalGreen,
    unfocusedLabelColor          = TerminalTextDim,
    cursorColor                  = TerminalGreen
)

// =========================================================================
// VPN Activation / Deactivation
// =========================================================================

/** Single button that activates the shield, or deactivates it while it is running. */
@Composable
private fun VpnToggleButton(
    isVpnActive: Boolean,
    isConfigured: Boolean,
    onActivate: () -> Unit,
    onDeactivate: () -> Unit
) {
    // The button is disabled until a token is configured. While enabled, one tap either
    // deactivates or activates, depending on the running state passed in.
    Button(
        onClick  = { if (isVpnActive) onDeactivate() else onActivate() },
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled  = isConfigured,
        shape    = RoundedCornerShape(4.dp),
        colors   = ButtonDefaults.buttonColors(
            containerColor         = if (isVpnActive) Color(0xFF0A2E18) else TerminalGreen,
            contentColor           = if (isVpnActive) TerminalGreen else TerminalBlack,
            disabledContainerColor = TerminalBorder,
            disabledContentColor   = TerminalTextDim
        )
    ) {
        Icon(
            imageVector        = Icons.Default.Shield,
            contentDescription = null,
            modifier           = Modifier.size(20.dp)
        )
        Spacer(Modifier.width(8.dp))
        // The label and colours switch together with isVpnActive, which comes from the polled
        // service status.
        Text(
            text          = if (isVpnActive) "[ SHIELD ACTIVE — TAP TO DEACTIVATE ]" else "[ ACTIVATE SHIELD (GRANT VPN) ]",
            fontSize      = 12.sp,
            fontFamily    = FontFamily.Monospace,
            fontWeight    = FontWeight.Bold,
            letterSpacing = 0.8.sp
        )
    }
}

/**
 * VPN activation flow:
 * 1. VpnService.prepare() — returns null if already authorized, or an Intent for the OS dialog
 * 2. If dialog needed: startActivityForResult(dialogIntent) — user must approve
 * 3. On API 33+, notification permission is requested first if it has not been granted
 * 4. Otherwise the foreground VPN service is started with the START action
 */
private fun requestVpnActivation(
    activity: MainActivity,
    storage: SecureStorage,
    onStarted: () -> Unit
) {
    // Any Throwable in the activation steps clears the run flag and is reported through the same
    // toast as a failed start.
    try {
        // Returns null once this app already holds VPN consent. Otherwise it returns the system
        // dialog's intent, and the result arrives in onActivityResult under code 1001.
        val vpnIntent = VpnService.prepare(activity)
        if (vpnIntent != null) {
            Toast.makeText(
                activity,
                "Approve the VPN permission prompt to activate the shield.",
                Toast.LENGTH_LONG
            ).show()
            // The deprecated result API is used so the answer arrives in the activity's
            // onActivityResult override.
            @Suppress("DEPRECATION")
            activity.startActivityForResult(vpnIntent, VPN_PERMISSION_REQUEST_CODE)
        } else {
            // False on anything below API 33, where posting notifications needs no runtime
            // permission, so older devices go straight to the start step.
            val notificationsDenied = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            // On API 33 and above, activation stops at the permission request and does not set the
            // run intent here. A grant starts the shield through onRequestPermissionsResult.
            if (notificationsDenied) {
                activity.requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    NOTIFICATION_PERMISSION_REQUEST_CODE
                )
                return
            }

            // The flag is set first and cleared again if startVpnService reports failure.
            storage.vpnShouldRun = true
            if (startVpnService(activity)) {
                // Called only after a start request succeeded. ActivateShieldAction gets the
                // activity and the status message holder.
                onStarted()
            } else {
                storage.vpnShouldRun = false
            }
        }
    } catch (error: Throwable) {
        storage.vpnShouldRun = false
        showVpnStartError(activity, error)
    }
}

/**
 * Returns true once the start request is accepted. Any Throwable is shown to the user here and
 * turned into false, so callers only need to roll back their own state.
 */
private fun startVpnService(context: Context): Boolean {
    val intent = Intent(context, DeadManVpnService::class.java).apply {
        action = "com.velvavan.guard.vpn.START"
    }
    return try {
        ContextCompat.startForegroundService(context, intent)
        true
    } catch (error: Throwable) {
        showVpnStartError(context, error)
        false
    }
}

/**
 * A Throwable with a null message is shown as "service unavailable".
 */
private fun showVpnStartError(context: Context, error: Throwable) {
    Log.e("MainActivity", "Unable to start VPN service", error)
    Toast.makeText(
        context,
        "Unable to activate shield: ${error.message ?: "service unavailable"}",
        Toast.LENGTH_LONG
    ).show()
}

private fun stopVpnService(context: Context) {
    val intent = Intent(context, DeadManVpnService::class.java).apply {
        action = "com.velvavan.guard.vpn.STOP"
    }
    // A plain startService is enough here because the service is expected to be running already.
    // No foreground start is needed just to stop it.
    context.startService(intent) // startService delivers the STOP action to onStartCommand
}

// =========================================================================
// Biometric Check-In Button
// =========================================================================

@Composable
private fun BiometricCheckInButton(
    isLoading: Boolean,
    isConfigured: Boolean,
    onCheckIn: () -> Unit
) {
    // Disabled while loading, so a second tap cannot start another prompt while a check-in is
    // still running.
    Button(
        onClick  = onCheckIn,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled  = isConfigured && !isLoading,
        colors   = ButtonDefaults.buttonColors(
            containerColor         = Color(0xFF101A14),
            contentColor           = TerminalGreen,
            disabledContainerColor = TerminalBorder,
            disabledContentColor   = TerminalTextDim
        ),
        shape  = RoundedCornerShape(4.dp),
        border = BorderStroke(1.dp, TerminalGreenDim)
    ) {
        // The spinner replaces the fingerprint icon only while isLoading is true. Both states keep
        // the same button size.
        if (isLoading) {
            CircularProgressIndicator(
                modifier  = Modifier.size(18.dp),
                color     = TerminalGreen,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(8.dp))
            Text("CHECKING IN...", fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        } else {
            Icon(
                imageVector        = Icons.Default.Fingerprint,
                contentDescription = null,
                modifier           = Modifier.size(20.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text          = "MANUAL BIOMETRIC CHECK-IN",
                fontSize      = 12.sp,
                fontFamily    = FontFamily.Monospace,
                fontWeight    = FontWeight.Bold,
                letterSpacing = 0.8.sp
            )
        }
    }
}

/**
 * Launches the Android BiometricPrompt allowing BIOMETRIC_STRONG or the device credential.
 * On successful authentication, the check-in runs on the IO dispatcher.
 */
private fun launchBiometricCheckIn(
    activity: MainActivity,
    storage: SecureStorage,
    onLoading: (Boolean) -> Unit,
    onResult: (String) -> Unit,
    scope: CoroutineScope
) {
    // The availability check uses the same authenticator flags as the prompt below. Checking
    // different flags could pass this test while the prompt still fails.
    val biometricManager = BiometricManager.from(activity)
    val canAuth = biometricManager.canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL
    )

    // Any result other than success stops here with a message. No prompt is built, and the loading
    // state is never set.
    if (canAuth != BiometricManager.BIOMETRIC_SUCCESS) {
        onResult("⚠ Biometrics not available — ${biometricErrorMsg(canAuth)}")
        return
    }

    // The callbacks run on the main thread, so they can change Compose state and show messages
    // directly.
    val executor   = ContextCompat.getMainExecutor(activity)
    // No negative button is set. With DEVICE_CREDENTIAL allowed, androidx.biometric rejects a
    // PromptInfo that has one.
    val promptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle("VelvaVan Guard")
        .setSubtitle("Confirm your identity to check in")
        .setDescription("Biometric confirmation sends a heartbeat to the VelvaVan server and resets your countdown.")
        .setAllowedAuthenticators(
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
        )
        .build()

    val prompt = BiometricPrompt(
        activity,
        executor,
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                // Loading is turned on in the main-thread callback before the IO work is started,
                // so the button turns off at once.
                onLoading(true)
                // The check-in block runs on the IO dispatcher and is given onLoading and
                // onResult, so it can clear the spinner and report a result when it finishes.
                scope.launch(Dispatchers.IO, block = BiometricCheckInBlock(activity, storage, onLoading, onResult))
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // Called once when the prompt ends without success, including when the user
                // cancels. The message shows errString as given.
                onResult("⚠ Auth error: $errString")
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                // Not a final result. The prompt stays open for another try, so this message can
                // appear several times in one session.
                onResult("⚠ Biometric not recognized — try again")
            }
        }
    )

    prompt.authenticate(promptInfo)
}

/**
 * Covers four known codes. Any other code, including ones added to newer libraries, is shown as
 * its number.
 */
private fun biometricErrorMsg(code: Int) = when (code) {
    BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE          -> "No biometric hardware"
    BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE       -> "Hardware unavailable"
    BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED        -> "No biometrics enrolled"
    BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "Security update required"
    else -> "Error code $code"
}

// =========================================================================
// Utilities
// =========================================================================

private fun formatCountdown(ms: Long): String {
    // Hours are the whole hours with no day cap, and minutes and seconds keep only what is left
    // within each unit. For 93,784,000 ms this gives 26 hours, 1563 % 60 = 3 minutes and 93784 %
    // 60 = 4 seconds.
    val hours   = TimeUnit.MILLISECONDS.toHours(ms)
    val minutes = TimeUnit.MILLISECONDS.toMinutes(ms) % 60
    val seconds = TimeUnit.MILLISECONDS.toSeconds(ms) % 60
    // At 24 hours or more a day count is shown in front, so the example above becomes "1d
    // 02:03:04". Below that, the hours appear as two padded digits.
    return if (hours >= 24) {
        val days = hours / 24
        val remainingHours = hours % 24
        "${days}d ${remainingHours.toString().padStart(2, '0')}:${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
    } else {
        "${hours.toString().padStart(2, '0')}:${minutes.toString().padStart(2, '0')}:${seconds.toString().padStart(2, '0')}"
    }
}

/**
 * Shared by MainActivity's result handlers and requestVpnActivation. The two values must stay
 * different, because permission answers are sent through onActivityResult.
 */
private const val VPN_PERMISSION_REQUEST_CODE = 1001
private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1002
