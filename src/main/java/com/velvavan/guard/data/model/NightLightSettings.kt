/*
 * Holds night-light configuration read by Gson, using night_light_ keys rather than the
 * nightlight_ keys used in HeartbeatResponse.
 */
package com.velvavan.guard.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a missing key reads as false, 0 or null rather than failing.
 */
data class NightLightSettings(
    @SerializedName("plan_tier")
    val planTier: String? = null,
    @SerializedName("night_light_enabled")
    val nightLightEnabled: Boolean = false,
    @SerializedName("night_light_trial_credits")
    val nightLightTrialCredits: Int = 0,
    @SerializedName("night_light_manual_override")
    val nightLightManualOverride: Boolean = false,
    @SerializedName("night_light_start_time")
    val nightLightStartTime: String? = null,
    @SerializedName("night_light_end_time")
    val nightLightEndTime: String? = null,
    @SerializedName("night_light_allow_whatsapp")
    val nightLightAllowWhatsapp: Boolean = false,
)
