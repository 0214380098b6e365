/*
 * Checks pure rules without launching any screen. It covers how heartbeat timestamps and stages
 * are read and how the deadline is projected onto the device clock. It also covers when the
 * night-light window holds, and how the blocklist matches names and counts against the plan tier.
 * Cases that need storage build a fresh SecureStorage over an in-memory keystore.
 */
package com.velvavan.guard

import androidx.test.core.app.ApplicationProvider
import com.velvavan.guard.data.model.HeartbeatResponse
import com.velvavan.guard.data.model.Stage
import com.velvavan.guard.data.security.SecureStorage
import com.velvavan.guard.stubs.InMemoryAndroidKeyStore
import com.velvavan.guard.vpn.BlocklistManager
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that sync, the screen and the shield rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun heartbeatTimestampsReadSecondsMillisAndIso() {
        // Both seconds and milliseconds are accepted: 1_700_000_000.0 seconds is multiplied by
        // 1000, while an integral value already in milliseconds is kept.
        assertEquals(1_700_000_000_000L, HeartbeatResponse(nextDeadlineAt = 1_700_000_000.0).nextDeadlineEpochMs())
        assertEquals(1_700_000_000_123L, HeartbeatResponse(nextDeadlineAt = 1_700_000_000_123L).nextDeadlineEpochMs())
        // Strings are trimmed and read as seconds. ISO-8601 times honour their offset, so
        // 01:35:28+02:00 equals 23:35:28Z of the day before. Unparseable or missing values give 0.
        assertEquals(1_700_000_000_000L, HeartbeatResponse(nextDeadlineAt = " 1700000000 ").nextDeadlineEpochMs())
        assertEquals(1_778_715_328_123L, HeartbeatResponse(nextDeadlineAt = "2026-05-13T23:35:28.123Z").nextDeadlineEpochMs())
        assertEquals(1_778_715_328_000L, HeartbeatResponse(nextDeadlineAt = "2026-05-13T23:35:28Z").nextDeadlineEpochMs())
        assertEquals(1_778_715_328_000L, HeartbeatResponse(nextDeadlineAt = "2026-05-14T01:35:28+02:00").nextDeadlineEpochMs())
        assertEquals(0L, HeartbeatResponse(nextDeadlineAt = "tomorrow").nextDeadlineEpochMs())
        assertEquals(0L, HeartbeatResponse().nextDeadlineEpochMs())
    }

    @Test
    fun missingServerTimeFallsBackToTheDeviceClock() {
        val before = System.currentTimeMillis()
        // Unparseable server time falls back to the device clock at the moment of the call, hence
        // the check is >= before.
        assertTrue(HeartbeatResponse(serverTime = "garbage").serverTimeEpochMs() >= before)
        assertEquals(1_700_000_000_000L, HeartbeatResponse(serverTime = 1_700_000_000L).serverTimeEpochMs())
    }

    @Test
    fun resolvedStagePrefersStageAndRaisesActiveWhenTheBlocklistIsOn() {
        // An explicit stage wins over status; status is used only when stage is absent.
        assertEquals(Stage.STAGE_2_LOCK_ALERT, HeartbeatResponse(status = "active", stage = "stage_2_lock_alert").resolvedStage())
        assertEquals(Stage.STAGE_3_SHRED_DISPATCH, HeartbeatResponse(status = "shred").resolvedStage())
        // vpnBlocklistActive raises ACTIVE to stage 1 but leaves a higher stage as it is.
        assertEquals(Stage.STAGE_1_BLACKOUT, HeartbeatResponse(stage = "active", vpnBlocklistActive = true).resolvedStage())
        assertEquals(Stage.STAGE_2_LOCK_ALERT, HeartbeatResponse(stage = "lock", vpnBlocklistActive = true).resolvedStage())
    }

    @Test
    fun stageFromStringMatchesKeywordsHighestFirst() {
        assertEquals(Stage.ACTIVE, Stage.fromString(null))
        assertEquals(Stage.ACTIVE, Stage.fromString("whatever"))
        // Matching trims and ignores case; lock_then_shred holds two keywords and resolves to the
        // higher one, stage 3.
        assertEquals(Stage.STAGE_1_BLACKOUT, Stage.fromString(" Grace_Period "))
        assertEquals(Stage.STAGE_2_LOCK_ALERT, Stage.fromString("stage_2"))
        assertEquals(Stage.STAGE_3_SHRED_DISPATCH, Stage.fromString("lock_then_shred"))
        assertFalse(Stage.ACTIVE.isLockdownActive())
        assertTrue(Stage.STAGE_1_BLACKOUT.isLockdownActive())
    }

    @Test
    fun calibratedDeadlineCorrectsTheClockOffsetAndClampsAtZero() {
        val storage = storage()
        // Without a stored deadline, both values are 0.
        assertEquals(0L, storage.calibratedMsUntilDeadline())
        assertEquals(0L, storage.calibratedDeadlineDeviceEpochMs())

        // The server's clock runs one hour behind this device's.
        val now = System.currentTimeMillis()
        // The offset is device now − server time = 1 h. A server deadline 10 minutes after server
        // time projects to now + 10 minutes, and the ranges allow for time passing between calls.
        storage.storeDeadlineSync(now - 3_600_000L + 600_000L, now - 3_600_000L)
        val projected = storage.calibratedDeadlineDeviceEpochMs()
        assertTrue(projected in now + 590_000L..now + 610_000L)
        assertTrue(storage.calibratedMsUntilDeadline() in 590_000L..600_000L)

        storage.storeDeadlineSync(now - 1_000L, now)
        // A passed deadline clamps the remaining time at 0, while the projected instant stays in
        // the past.
        assertEquals(0L, storage.calibratedMsUntilDeadline())
        assertTrue(storage.calibratedDeadlineDeviceEpochMs() < System.currentTimeMillis())

        // Shredding also clears the deadline.
        storage.shredSecrets()
        assertEquals(0L, storage.calibratedDeadlineDeviceEpochMs())
    }

    @Test
    fun nightLightWindowWrapsMidnightAndOverrideForcesIt() {
        val storage = storage()
        // Night light starts disabled, so 23:15 is outside. Once enabled, the default window wraps
        // midnight, holding at 23:15 and 03:15 but not at 06:15 or 12:15.
        assertFalse(storage.isNightLightActive(at(23)))
        storage.nightLightEnabled = true
        assertTrue(storage.isNightLightActive(at(23)))
        assertTrue(storage.isNightLightActive(at(3)))
        assertFalse(storage.isNightLightActive(at(6)))
        assertFalse(storage.isNightLightActive(at(12)))

        storage.nightLightStartTime = "09:30"
        storage.nightLightEndTime = "17:00"
        assertTrue(storage.isNightLightActive(at(9)))
        // The end hour itself is outside: 17:15 is not in a window ending at 17:00.
        assertFalse(storage.isNightLightActive(at(17)))

        storage.nightLightManualOverride = true
        // The override forces night light on at an hour outside the window.
        assertTrue(storage.isNightLightActive(at(20)))
    }

    @Test
    fun blocklistMatchesSubdomainsAndKeepsWhitelistAndApexOpen() {
        // The custom entry is trimmed and lower-cased; facebook.com comes from the built-in list.
        val rules = BlocklistManager(listOf(" Example.NET "), "pro_annual")
        assertTrue(rules.isBlocked("facebook.com"))
        assertTrue(rules.isBlocked("m.www.FACEBOOK.com"))
        assertTrue(rules.isBlocked("cdn.example.net"))
        // Subdomains match only at a dot boundary, so notfacebook.com passes.
        assertFalse(rules.isBlocked("notfacebook.com"))
        assertFalse(rules.isBlocked("connectivitycheck.gstatic.com"))
        // Names under the sync server's apex stay open, so its API can still be resolved.
        assertFalse(rules.isBlocked("api.sync.test", apiApexDomain = "sync.test"))
        // An empty apex, as loadRules stores for a URL without a host, must open no names.
        assertFalse(rules.isWhitelisted("evil.example", apiApexDomain = ""))
    }

    @Test
    fun whatsappPassesOnlyInNightLightWithItsSwitchOn() {
        val rules = BlocklistManager()
        assertTrue(rules.isBlocked("whatsapp.com"))
        assertTrue(rules.isBlocked("whatsapp.com", nightLightMode = true))
        assertTrue(rules.isBlocked("whatsapp.net", nightLightAllowWhatsapp = true))
        // WhatsApp passes only when night light is on and its switch is on; either one alone still
        // blocks.
        assertFalse(rules.isBlocked("whatsapp.net", nightLightMode = true, nightLightAllowWhatsapp = true))
    }

    @Test
    fun tierLimitHoldsForEveryPlanButThePaidOnes() {
        // free and trial are held to the limit; pro tiers match regardless of case, and a null
        // tier counts as within the limit.
        assertFalse(BlocklistManager(planTier = "free").isWithinTierLimit())
        assertFalse(BlocklistManager(planTier = "trial").isWithinTierLimit())
        assertTrue(BlocklistManager(planTier = "PRO_MONTHLY").isWithinTierLimit())
        assertTrue(BlocklistManager(planTier = "pro_annual").isWithinTierLimit())
        assertTrue(BlocklistManager(planTier = null).isWithinTierLimit())
        // a.test and A.test count once, so the total is the built-in list plus one.
        assertEquals(BlocklistManager().allBlockedDomains.size + 1, BlocklistManager(listOf("a.test", "A.test")).totalBlockedCount)
    }

    private fun storage(): SecureStorage {
        // The in-memory keystore is installed before SecureStorage is built.
        InMemoryAndroidKeyStore.install()
        return SecureStorage(ApplicationProvider.getApplicationContext())
    }

    /**
     * Returns today at the given hour and minute 15, so each check falls a quarter hour past the
     * hour.
     */
    private fun at(hour: Int): Long = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, 15)
    }.timeInMillis
}
