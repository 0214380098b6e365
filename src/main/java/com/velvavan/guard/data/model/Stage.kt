/*
 * Turns server-reported escalation strings into ordered stages, each with a wire value, a display
 * label and a numeric level. fromString matches on substrings, so null, blank or unrecognised
 * input becomes ACTIVE.
 */
package com.velvavan.guard.data.model

/**
 * Escalation stages as reported by the server on sync.
 */
enum class Stage(val rawValue: String, val displayName: String, val level: Int) {
    ACTIVE("active", "ACTIVE", 0),
    STAGE_1_BLACKOUT("stage_1_blackout", "STAGE 1: BLACKOUT", 1),
    STAGE_2_LOCK_ALERT("stage_2_lock_alert", "STAGE 2: LOCK ALERT", 2),
    STAGE_3_SHRED_DISPATCH("stage_3_shred_dispatch", "STAGE 3: SHRED", 3);

    fun isLockdownActive(): Boolean = this != ACTIVE

    companion object {
        fun fromString(value: String?): Stage {
            val normalized = value?.trim()?.lowercase() ?: return ACTIVE
            return when {
                // Cases are tested from most severe down, so a value containing both "shred" and
                // "lock" yields stage 3.
                normalized.contains("shred") || normalized.contains("dispatch") -> STAGE_3_SHRED_DISPATCH
                normalized.contains("lock") || normalized.contains("alert") ||
                    normalized.contains("stage_2") -> STAGE_2_LOCK_ALERT
                normalized.contains("blackout") || normalized.contains("grace") ||
                    normalized.contains("stage_1") -> STAGE_1_BLACKOUT
                else -> ACTIVE
            }
        }
    }
}
