package com.velvavan.guard.data.security

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.velvavan.guard.data.model.Stage

/**
 * EncryptedSharedPreferences wrapper backed by an Android Keystore master key.
 *
 * Stores the pairing bearer token, the last known stage/deadline and app settings.
 */
class SecureStorage(context: Context) {

    /**
     * This key must be built before prefs, because prefs uses it and property initializers run in
     * declaration order.
     */
    private val masterKey: MasterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val prefs: SharedPreferences = try {
        EncryptedSharedPreferences.create(
            context,
            PREFS_FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        // The existing store could not be opened (e.g. its Keystore key was invalidated):
        // clear the legacy plain prefs file and open a fresh encrypted store under a new name.
        context.getSharedPreferences("deadman_guard_secure_prefs_plain", Context.MODE_PRIVATE)
            .edit().clear().apply()
        // The fallback store starts empty, so every getter returns its default until values are
        // written again.
        EncryptedSharedPreferences.create(
            context,
            "deadman_guard_secure_prefs_v2",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    var bearerToken: String?
        get() = prefs.getString(KEY_BEARER_TOKEN, null)
        set(value) = prefs.edit().apply {
            // Null or blank removes the key so the getter returns null rather than an empty
            // string.
            if (value.isNullOrBlank()) remove(KEY_BEARER_TOKEN) else putString(KEY_BEARER_TOKEN, value.trim())
        }.apply()

    var serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_SERVER_URL
        set(value) = prefs.edit().putString(KEY_SERVER_URL, value.trim().trimEnd('/')).apply()

    var stage: Stage
        get() = Stage.fromString(prefs.getString(KEY_STAGE, Stage.ACTIVE.rawValue))
        set(value) = prefs.edit().putString(KEY_STAGE, value.rawValue).apply()

    var customBlocklist: List<String>
        get() = (prefs.getString(KEY_CUSTOM_BLOCKLIST, null) ?: "")
            .split("\n").map { it.trim() }.filter { it.isNotEmpty() }
        set(domains) = prefs.edit().putString(KEY_CUSTOM_BLOCKLIST, domains.joinToString("\n")).apply()

    /**
     * Stores the server-reported deadline together with the server's time and this
     * device's time at sync, so the device-to-server clock offset can be derived later.
     */
    fun storeDeadlineSync(nextDeadlineEpochMs: Long, serverTimeEpochMs: Long) {
        // One editor writes all three values together. The device time is taken at write time, not
        // at response time.
        prefs.edit()
            .putLong(KEY_NEXT_DEADLINE_EPOCH_MS, nextDeadlineEpochMs)
            .putLong(KEY_SERVER_TIME_EPOCH_MS, serverTimeEpochMs)
            .putLong(KEY_DEVICE_TIME_AT_SYNC_MS, System.currentTimeMillis())
            .apply()
    }

    val nextDeadlineEpochMs: Long get() = prefs.getLong(KEY_NEXT_DEADLINE_EPOCH_MS, 0L)

    val serverTimeEpochMs: Long get() = prefs.getLong(KEY_SERVER_TIME_EPOCH_MS, 0L)

    val deviceTimeAtSyncMs: Long get() = prefs.getLong(KEY_DEVICE_TIME_AT_SYNC_MS, 0L)

    /**
     * Milliseconds until the deadline, corrected by the device-to-server clock offset
     * captured at last sync. 0L if no deadline is stored or it has passed.
     */
    fun calibratedMsUntilDeadline(): Long {
        if (nextDeadlineEpochMs <= 0L) return 0L
        // Example: server time 1,000,000 and device time 1,005,000 give an offset of 5,000, so a
        // deadline of 2,000,000 lands at 2,005,000 on the device clock. If either timestamp is
        // missing, no correction is applied.
        val offset = if (serverTimeEpochMs > 0L && deviceTimeAtSyncMs > 0L) {
            deviceTimeAtSyncMs - serverTimeEpochMs
        } else {
            0L
        }
        val deadlineInDeviceClockMs = nextDeadlineEpochMs + offset
        // The result is clamped so a passed deadline reads as 0, never negative.
        return maxOf(0L, deadlineInDeviceClockMs - System.currentTimeMillis())
    }

    /**
     * The deadline projected into this device's own clock domain (adds the
     * device-to-server offset captured at last sync). 0L if no deadline is stored.
     */
    fun calibratedDeadlineDeviceEpochMs(): Long {
        if (nextDeadlineEpochMs <= 0L) return 0L
        val offset = if (serverTimeEpochMs > 0L && deviceTimeAtSyncMs > 0L) {
            deviceTimeAtSyncMs - serverTimeEpochMs
        } else {
            0L
        }
        // This is not clamped, so it may lie in the past.
        return nextDeadlineEpochMs + offset
    }

    var lastSyncEpochMs: Long
        get() = prefs.getLong(KEY_LAST_SYNC_EPOCH_MS, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_SYNC_EPOCH_MS, value).apply()

    /** Whether the VPN service is meant to be running. */
    var vpnShouldRun: Boolean
        get() = prefs.getBoolean(KEY_VPN_SHOULD_RUN, false)
        set(value) = prefs.edit().putBoolean(KEY_VPN_SHOULD_RUN, value).apply()

    /** Whether the offline failsafe has been tripped. */
    var offlineFailsafeTripped: Boolean
        get() = prefs.getBoolean(KEY_OFFLINE_FAILSAFE_TRIPPED, false)
        set(value) = prefs.edit().putBoolean(KEY_OFFLINE_FAILSAFE_TRIPPED, value).apply()

    /**
     * The plan tier last reported by the server; "free" if none is stored.
     */
    var planTier: String?
        get() = prefs.getString(KEY_PLAN_TIER, "free")
        set(value) = prefs.edit().apply {
            // Removing the key makes the getter fall back to "free".
            if (value.isNullOrBlank()) remove(KEY_PLAN_TIER) else putString(KEY_PLAN_TIER, value.trim())
        }.apply()

    var nightLightEnabled: Boolean
        get() = prefs.getBoolean(KEY_NIGHT_LIGHT_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_NIGHT_LIGHT_ENABLED, value).apply()

    var nightLightTrialCredits: Int
        get() = prefs.getInt(KEY_NIGHT_LIGHT_TRIAL_CREDITS, 0)
        set(value) = prefs.edit().putInt(KEY_NIGHT_LIGHT_TRIAL_CREDITS, value).apply()

    var nightLightManualOverride: Boolean
        get() = prefs.getBoolean(KEY_NIGHT_LIGHT_MANUAL_OVERRIDE, false)
        set(value) = prefs.edit().putBoolean(KEY_NIGHT_LIGHT_MANUAL_OVERRIDE, value).apply()

    var nightLightStartTime: String?
        get() = prefs.getString(KEY_NIGHT_LIGHT_START_TIME, null)
        set(value) = prefs.edit().putString(KEY_NIGHT_LIGHT_START_TIME, value).apply()

    var nightLightEndTime: String?
        get() = prefs.getString(KEY_NIGHT_LIGHT_END_TIME, null)
        set(value) = prefs.edit().putString(KEY_NIGHT_LIGHT_END_TIME, value).apply()

    var nightLightAllowWhatsapp: Boolean
        get() = prefs.getBoolean(KEY_NIGHT_LIGHT_ALLOW_WHATSAPP, false)
        set(value) = prefs.edit().putBoolean(KEY_NIGHT_LIGHT_ALLOW_WHATSAPP, value).apply()

    /** Removes the bearer token and the stored deadline sync state. */
    fun shredSecrets() {
        // Stage, server URL, settings and last sync time are kept. Afterwards both calibrated
        // deadline methods return 0L.
        prefs.edit()
            .remove(KEY_BEARER_TOKEN)
            .remove(KEY_NEXT_DEADLINE_EPOCH_MS)
            .remove(KEY_SERVER_TIME_EPOCH_MS)
            .remove(KEY_DEVICE_TIME_AT_SYNC_MS)
            .apply()
    }

    fun isNightLightActive(now: Long = System.currentTimeMillis()): Boolean {
        if (!nightLightEnabled) return false
        // Manual override forces the mode on:
        if (nightLightManualOverride) return true

        // Timetable-based automatic triggering:
        
        // 10:00 PM to 06:00 AM default fallback if schedules are empty
        val startHour = nightLightStartTime?.take(2)?.toIntOrNull() ?: 22
        // Only the first two characters are read as the hour, so "07:30" gives 7 and minutes are
        // ignored. Unparsable or null values use 22 and 6.
        val endHour = nightLightEndTime?.take(2)?.toIntOrNull() ?: 6
        
        // Hours are taken in the device's default time zone.
        val calendar = java.util.Calendar.getInstance()
        calendar.timeInMillis = now
        val hour = calendar.get(java.util.Calendar.HOUR_OF_DAY)
        // A window with start before end lies within one day; otherwise it wraps past midnight.
        if (startHour < endHour) return hour >= startHour && hour < endHour
        // With 22 and 6, hours 23 and 3 match and 12 does not. Equal start and end also take this
        // branch and match every hour.
        return hour >= startHour || hour < endHour
    }

    companion object {
        const val DEFAULT_SERVER_URL = "https://sync-core.example"

        /**
         * Renaming this file or any key below leaves existing stored values unreadable under the
         * new name.
         */
        private const val PREFS_FILE = "deadman_guard_secure_prefs"

        const val KEY_BEARER_TOKEN = "bearer_token"
        const val KEY_SERVER_URL = "server_url"
        const val KEY_STAGE = "current_stage"
        const val KEY_CUSTOM_BLOCKLIST = "custom_blocklist_json"
        const val KEY_NEXT_DEADLINE_EPOCH_MS = "next_deadline_epoch_ms"
        const val KEY_SERVER_TIME_EPOCH_MS = "server_time_epoch_ms"
        const val KEY_DEVICE_TIME_AT_SYNC_MS = "device_time_at_sync_ms"
        const val KEY_LAST_SYNC_EPOCH_MS = "last_sync_epoch_ms"
        const val KEY_VPN_SHOULD_RUN = "vpn_should_run"
        const val KEY_OFFLINE_FAILSAFE_TRIPPED = "offline_failsafe_tripped"
        const val KEY_PLAN_TIER = "plan_tier"
        const val KEY_NIGHT_LIGHT_ENABLED = "night_light_enabled"
        const val KEY_NIGHT_LIGHT_TRIAL_CREDITS = "night_light_trial_credits"
        const val KEY_NIGHT_LIGHT_MANUAL_OVERRIDE = "night_light_manual_override"
        const val KEY_NIGHT_LIGHT_START_TIME = "night_light_start_time"
        const val KEY_NIGHT_LIGHT_END_TIME = "night_light_end_time"
        const val KEY_NIGHT_LIGHT_ALLOW_WHATSAPP = "night_light_allow_whatsapp"
    }
}
