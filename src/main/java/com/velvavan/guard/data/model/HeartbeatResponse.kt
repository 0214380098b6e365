/*
 * Holds the backend heartbeat reply as read by Gson and derives the enforcement stage and
 * epoch-millisecond timestamps from it. The two timestamp fields are typed Any? so one field can
 * carry either a JSON number or a string. Both go through parseTimestampEpochMs, which turns them
 * into milliseconds and uses 0 to mean absent or unreadable.
 */
package com.velvavan.guard.data.model

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

data class HeartbeatResponse(
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("stage")
    val stage: String? = null,
    // String ISO-8601 o epoch en segundos/ms.
    @SerializedName("next_deadline_at")
    val nextDeadlineAt: Any? = null,
    // String ISO-8601 o epoch en segundos/ms.
    @SerializedName("server_time")
    val serverTime: Any? = null,
    @SerializedName("custom_blocklist")
    val customBlocklist: List<String>? = null,
    @SerializedName("vpn_blocklist_active")
    val vpnBlocklistActive: Boolean? = null,
    @SerializedName("plan_tier")
    val planTier: String? = null,
    @SerializedName("nightlight_enabled")
    val nightLightEnabled: Boolean? = null,
    @SerializedName("nightlight_trial_credits")
    val nightLightTrialCredits: Int? = null,
    @SerializedName("nightlight_manual_override")
    val nightLightManualOverride: Boolean? = null,
    @SerializedName("nightlight_start_time")
    val nightLightStartTime: String? = null,
    @SerializedName("nightlight_end_time")
    val nightLightEndTime: String? = null,
    @SerializedName("nightlight_allow_whatsapp")
    val nightLightAllowWhatsapp: Boolean? = null,
    @SerializedName("server_url")
    val serverUrl: String? = null,
    @SerializedName("message")
    val message: String? = null,
) {
    /**
     * The stage field wins over status. Only an ACTIVE result with vpnBlocklistActive exactly true
     * is promoted to STAGE_1_BLACKOUT, and a null flag leaves it unchanged.
     */
    fun resolvedStage(): Stage {
        return Stage.fromString(stage ?: status)
            .let { resolved ->
                if (resolved == Stage.ACTIVE && vpnBlocklistActive == true) Stage.STAGE_1_BLACKOUT else resolved
            }
    }

    /**
     * A result of 0 means the deadline was missing or could not be parsed.
     */
    fun nextDeadlineEpochMs(): Long = parseTimestampEpochMs(nextDeadlineAt)

    /**
     * A result of 0 or less, from a missing, unreadable or pre-1970 value, falls back to the
     * device clock.
     */
    fun serverTimeEpochMs(): Long =
        parseTimestampEpochMs(serverTime).takeIf { it > 0L } ?: System.currentTimeMillis()

    /**
     * Parses backend timestamps in any supported format:
     *   - Numeric epoch seconds  (< 10_000_000_000)  -> multiplied by 1000
     *   - Numeric epoch millis   (>= 10_000_000_000) -> returned as-is
     *   - ISO 8601 string, with 'Z' or an offset (e.g. "2026-05-13T23:35:28.123Z")
     */
    private fun parseTimestampEpochMs(raw: Any?): Long {
        if (raw == null) return 0L

        if (raw is Number) {
            val value = raw.toLong()
            // The 10_000_000_000 cutoff picks the unit. For example, 1_700_000_000 is read as
            // seconds and becomes 1_700_000_000_000, while 1_700_000_000_000 is already in
            // milliseconds and is kept as is.
            return if (value < 10_000_000_000L) value * 1000L else value
        }

        if (raw is String) {
            val text = raw.trim()
            if (text.isEmpty()) return 0L

            // Numeric strings follow the same seconds-or-millis rule, so "1700000000" becomes
            // 1700000000000.
            text.toLongOrNull()?.let { numeric ->
                return if (numeric < 10_000_000_000L) numeric * 1000L else numeric
            }

            val patterns = listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
            )
            for (pattern in patterns) {
                try {
                    val sdf = SimpleDateFormat(pattern, Locale.US)
                    // UTC matters only for the literal 'Z' patterns, which parse no offset; the
                    // XXX patterns take their offset from the text.
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    val parsed = sdf.parse(text)
                    // A pattern that does not match throws, and the catch moves on to the next
                    // pattern in order.
                    if (parsed != null) return parsed.time
                } catch (e: Exception) {
                    // Probar el siguiente patron
                }
            }
            return 0L
        }

        // Any other JSON shape, such as a boolean or an object, yields 0.
        return 0L
    }
}
