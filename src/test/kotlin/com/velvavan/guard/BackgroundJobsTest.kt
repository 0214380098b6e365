/*
 * Drives the heartbeat worker, the boot and power broadcasts, and the deadline and night-light
 * alarms against a local test sync server. It then checks what each left in SecureStorage, in the
 * shadow AlarmManager and in the service starts. Each test boots a fresh host, grants VPN consent
 * and points storage at the server. A test can close the server to make the worker offline. The
 * assertions read startedActions as returning only the starts made since the previous call.
 */
package com.velvavan.guard

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.velvavan.guard.data.model.Stage
import com.velvavan.guard.data.security.SecureStorage
import com.velvavan.guard.receiver.FailsafeAlarmReceiver
import com.velvavan.guard.stubs.AndroidHost
import com.velvavan.guard.vpn.DeadManVpnService
import com.velvavan.guard.worker.HeartbeatWorker
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

/** J8 heartbeat worker, J9 boot, J10 deadline alarm, J11 night-light boundary, J12 power. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var storage: SecureStorage
    private lateinit var alarms: ShadowAlarmManager
    private val server = TestSyncServer()

    @Before
    fun boot() {
        AndroidHost.boot()
        // A null prepare result means VPN consent is already granted, so START can establish a
        // tunnel.
        ShadowVpnService.setPrepareResult(null)
        storage = SecureStorage(app)
        alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        storage.serverUrl = server.url
    }

    @After
    fun stop() {
        server.close()
        AndroidHost.boot()
    }

    @Test
    fun workerSkipsWithoutTokenAndRetriesOnlyServerErrors() {
        // Without a token the run succeeds and never contacts the server.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertTrue(server.requests.isEmpty())

        storage.bearerToken = "tok"
        // A 404 is final and the run succeeds. A 502 leaves the work ENQUEUED with one attempt
        // counted, which is a retry, and the stored stage untouched.
        server.status = 404
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        server.status = 502
        val retried = runWorker()
        assertEquals(WorkInfo.State.ENQUEUED, retried.state)
        assertEquals(1, retried.runAttemptCount)
        assertEquals(Stage.ACTIVE, storage.stage)
    }

    @Test
    fun workerEntersStaysInAndLeavesLockdown() {
        storage.bearerToken = "tok"
        // extra begins with a comma because it carries further JSON members after the stage.
        server.body = TestSyncServer.heartbeat(
            "stage_1_blackout",
            extra = ""","custom_blocklist":["x.test"],"plan_tier":"free","nightlight_enabled":false,
                "nightlight_start_time":"23:00","nightlight_allow_whatsapp":true"""
        )
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)

        assertEquals(Stage.STAGE_1_BLACKOUT, storage.stage)
        assertEquals(listOf("x.test"), storage.customBlocklist)
        assertEquals("free", storage.planTier)
        assertEquals(3, storage.nightLightTrialCredits)
        assertEquals("23:00", storage.nightLightStartTime)
        assertTrue(storage.nightLightAllowWhatsapp)
        assertTrue(storage.lastSyncEpochMs > 0L && storage.vpnShouldRun)
        // The failsafe alarm must fire at the deadline projected onto the device clock.
        assertEquals(storage.calibratedDeadlineDeviceEpochMs(), failsafeAlarm()!!.triggerAtTime)
        // Two night-light alarms are expected, one for each window boundary.
        assertEquals(2, alarms.scheduledAlarms.count { nightLightAlarm(it) })
        assertEquals(listOf(DeadManVpnService.ACTION_START), startedActions())
        assertTrue(DeadManVpnService.isRunning())

        // A second lockdown heartbeat, with the shield already up, only asks it to RELOAD.
        runWorker()
        assertEquals(listOf(DeadManVpnService.ACTION_RELOAD), startedActions())

        server.body = TestSyncServer.heartbeat("active")
        runWorker()
        // The worker's RELOAD check may still see the stopping shield; STOP and FLUSH come first.
        assertEquals(listOf(DeadManVpnService.ACTION_STOP, DeadManVpnService.ACTION_FLUSH_TUNNEL), startedActions().take(2))
        assertFalse(DeadManVpnService.isRunning() || storage.vpnShouldRun)
        assertNull(failsafeAlarm())
        assertEquals(Stage.ACTIVE, storage.stage)
    }

    @Test
    fun workerFlagsALockdownEnteredInsideTheNightWindow() {
        storage.bearerToken = "tok"
        // The manual override makes night light active at any hour, so the lockdown begins inside
        // the window and must still start the shield.
        server.body = TestSyncServer.heartbeat("stage_1_blackout", extra = ""","nightlight_enabled":true,"nightlight_manual_override":true""")
        runWorker()
        assertEquals(listOf(DeadManVpnService.ACTION_START), startedActions())
        assertTrue(storage.vpnShouldRun)
    }

    @Test
    fun stageThreeShredsTokenAndDeadline() {
        storage.bearerToken = "tok"
        server.body = TestSyncServer.heartbeat("stage_3_shred_dispatch")
        runWorker()
        assertEquals(Stage.STAGE_3_SHRED_DISPATCH, storage.stage)
        assertNull(storage.bearerToken)
        // Stage 3 wipes the token and the deadline, yet the shield is still started.
        assertEquals(0L, storage.nextDeadlineEpochMs)
        assertEquals(listOf(DeadManVpnService.ACTION_START), startedActions())
    }

    @Test
    fun offlineFailsafeTripsOnceWhenTheDeadlineHasPassed() {
        storage.bearerToken = "tok"
        // Stores a deadline one minute past, synced with server time equal to the device clock;
        // closing the server then makes the run offline.
        storage.storeDeadlineSync(System.currentTimeMillis() - 60_000L, System.currentTimeMillis())
        server.close()

        runWorker()
        assertFailsafeTrippedStageOne()

        // Once the flag is tripped, a second offline run does not start the shield again.
        runWorker()
        assertTrue(startedActions().isEmpty())
    }

    @Test
    fun bootRequeuesTheHeartbeatAndRestoresALockdownShield() {
        storage.bearerToken = "tok"
        storage.stage = Stage.STAGE_2_LOCK_ALERT
        // Stage 2 is a lockdown, so boot restores the shield; with no deadline stored, the
        // failsafe flag stays clear.
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

        // single() checks that boot enqueued exactly one periodic heartbeat under the unique name.
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork(HeartbeatWorker.WORK_NAME).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, periodic.state)
        assertEquals(listOf(DeadManVpnService.ACTION_START), startedActions())
        assertFalse(storage.offlineFailsafeTripped)
    }

    @Test
    fun bootAfterAPassedDeadlineTripsStageOne() {
        storage.bearerToken = "tok"
        storage.storeDeadlineSync(System.currentTimeMillis() - 1_000L, System.currentTimeMillis())
        // The quick-boot action must trip the failsafe just as BOOT_COMPLETED does below.
        broadcast(Intent("android.intent.action.QUICKBOOT_POWERON"))

        assertFailsafeTrippedStageOne()

        // The shield is meant to run (step 2 restores it) but no lockdown is stored: still stage 1.
        storage.stage = Stage.ACTIVE
        storage.offlineFailsafeTripped = false
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertFailsafeTrippedStageOne()
    }

    @Test
    fun deadlineAlarmEscalatesOnlyWhenTheDeadlineIsReached() {
        storage.bearerToken = "tok"
        // With no deadline stored yet, the alarm changes nothing.
        fireDeadlineAlarm()
        assertEquals(Stage.ACTIVE, storage.stage)

        storage.storeDeadlineSync(System.currentTimeMillis() + 60_000L, System.currentTimeMillis())
        fireDeadlineAlarm()
        assertEquals(Stage.ACTIVE, storage.stage)
        assertTrue(startedActions().isEmpty())

        // The test expects a deadline three seconds ahead to count as reached, while one a minute
        // ahead did not.
        storage.storeDeadlineSync(System.currentTimeMillis() + 3_000L, System.currentTimeMillis())
        fireDeadlineAlarm()
        assertFailsafeTrippedStageOne()

        // In lockdown the alarm only makes sure the shield runs.
        fireDeadlineAlarm()
        assertTrue(startedActions().isEmpty())
        assertEquals(Stage.STAGE_1_BLACKOUT, storage.stage)
    }

    @Test
    fun nightLightBoundaryReArmsBothAlarmsAndStartsThenReloadsTheShield() {
        storage.bearerToken = "tok"
        storage.nightLightEnabled = true
        storage.nightLightManualOverride = true
        FailsafeAlarmReceiver.scheduleNightLightAlarms(app)
        // With no window times stored, the alarms are expected at the next 22:00 and the next
        // 06:00.
        assertEquals(listOf(nextOccurrence(22), nextOccurrence(6)).sorted(),
            alarms.scheduledAlarms.filter { nightLightAlarm(it) }.map { it.triggerAtTime }.sorted())

        // Firing one boundary re-arms both alarms and starts the shield, which is down; the next
        // boundary finds it running and only reloads it.
        alarms.fireAlarm(alarms.scheduledAlarms.first { nightLightAlarm(it) })
        ShadowLooper.idleMainLooper()
        assertEquals(2, alarms.scheduledAlarms.count { nightLightAlarm(it) })
        assertEquals(listOf(DeadManVpnService.ACTION_START), startedActions())

        alarms.fireAlarm(alarms.scheduledAlarms.first { nightLightAlarm(it) })
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(DeadManVpnService.ACTION_RELOAD), startedActions())
    }

    @Test
    fun powerInsideTheNightWindowReloadsARunningShield() {
        storage.bearerToken = "tok"
        // Starts the shield, and the next call drains that start, so later checks see only what
        // the power broadcast causes.
        app.startForegroundService(Intent(app, DeadManVpnService::class.java).setAction(DeadManVpnService.ACTION_START))
        startedActions()
        storage.nightLightEnabled = true
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The window runs from this hour to two hours later, with % 24 wrapping it past midnight
        // (at 23:xx it is 23:00–01:00), so now always lies inside it.
        storage.nightLightStartTime = "%02d:00".format(hour)
        storage.nightLightEndTime = "%02d:00".format((hour + 2) % 24)

        broadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        assertEquals(listOf(DeadManVpnService.ACTION_RELOAD), startedActions())

        // With the override on, the test expects connecting power to start nothing.
        storage.nightLightManualOverride = true
        broadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        assertTrue(startedActions().isEmpty())
    }

    private fun runWorker(): WorkInfo = TestSyncServer.runHeartbeat()

    /** What the offline, boot and alarm failsafes all end in: stage 1, flags set, the shield started. */
    private fun assertFailsafeTrippedStageOne() {
        assertEquals(Stage.STAGE_1_BLACKOUT, storage.stage)
        assertTrue(storage.offlineFailsafeTripped && storage.vpnShouldRun)
        assertEquals(listOf(DeadManVpnService.ACTION_START), startedActions())
    }

    private fun startedActions(): List<String?> = AndroidHost.runStartedServices().map { it.action }

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        ShadowLooper.idleMainLooper()
    }

    private fun fireDeadlineAlarm() {
        // Schedules an exact alarm with the failsafe's request code and receiver, so there is
        // always one to fire, then fires it at once.
        val operation = PendingIntent.getBroadcast(app, HeartbeatWorker.FAILSAFE_ALARM_REQUEST_CODE,
            Intent(app, FailsafeAlarmReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        app.getSystemService(AlarmManager::class.java)!!.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), operation)
        alarms.fireAlarm(failsafeAlarm()!!)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Finds the deadline alarm by its PendingIntent request code; null when none is scheduled.
     */
    private fun failsafeAlarm() = alarms.scheduledAlarms.firstOrNull {
        shadowOf(it.operation).requestCode == HeartbeatWorker.FAILSAFE_ALARM_REQUEST_CODE
    }

    /**
     * Night-light alarms are told apart by the action of the intent they carry.
     */
    private fun nightLightAlarm(alarm: ShadowAlarmManager.ScheduledAlarm) =
        shadowOf(alarm.operation).savedIntent.action == FailsafeAlarmReceiver.ACTION_NIGHTLIGHT_BOUNDARY

    private fun nextOccurrence(hour: Int): Long = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        // A time already past, or less than a second away, moves to tomorrow; e.g. at 23:10, hour
        // 22 gives tomorrow 22:00 and hour 6 gives tomorrow 06:00.
        if (timeInMillis <= System.currentTimeMillis() + 1000L) add(Calendar.DAY_OF_YEAR, 1)
    }.timeInMillis
}
