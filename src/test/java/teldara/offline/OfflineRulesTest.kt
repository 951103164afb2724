/*
 * Exercises the offline rules with plain values: distances, the spacing and accuracy checks for
 * new and existing points, clock ages across reboots, capture leases, the unlock grace window, GPS
 * work tickets and crop clamping. It also covers the GPS stream, session and full-GNSS trackers.
 * Their times are nanoseconds made by s(), while the other rules take milliseconds. The Gnss
 * backend lets a test fire callbacks and make register or unregister throw.
 */
package teldara.offline

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class OfflineRulesTest {
    /**
     * 8.0 acts as the accuracy limit in these tests: a reading of 8.0 m passes and one of 8.01 m
     * gives GPS_ACCURACY.
     */
    private val street = SessionPolicy(8.0, CaptureMode.STREET, 2)
    private val day = 24 * 3_600_000L

    // A fix northM metres due north of a base point on the equator (fine float resolution).
    private fun at(northM: Double, acc: Double = 3.0) = GeoFix(Math.toDegrees(northM / 6_371_008.8), 11.0, acc)
    /**
     * Converts seconds to nanoseconds, the unit the GPS trackers take for both reading times and
     * now.
     */
    private fun s(sec: Long) = sec * 1_000_000_000L
    private fun tf(sec: Long) = TimedGeoFix(at(0.0), s(sec))

    /**
     * Scriptable backend: it counts register and unregister calls and keeps the last callback so a
     * test can fire events on it. It can also make either call throw.
     */
    private class Gnss(
        override val supported: Boolean = true,
        val accept: Boolean = true,
        val registerFails: Boolean = false,
        var unregisterFailures: Int = 0,
    ) : FullGnssTracking.Backend {
        var registers = 0; var unregisters = 0; var callback: ((Boolean?) -> Unit)? = null
        override fun register(observed: (Boolean?) -> Unit): Boolean {
            registers++; callback = observed
            check(!registerFails)
            return accept
        }
        // The call is counted first and the counter is read before it drops, so unregisterFailures
        // = 3 makes the first three calls throw and the fourth succeed.
        override fun unregister() { unregisters++; check(unregisterFailures-- <= 0) }
    }

    // A caller outside the app uses the public offline rules.
    @Test fun outsideCallerUsesOfflineRules() {
        assertEquals(30.0, distanceM(at(0.0), at(30.0)), 1e-6)
        val anchors = listOf(Anchor(at(0.0)))
        assertNull(checkCapturePosition(street, at(30.0), null, anchors, true).code)
        assertEquals(CaptureDecision(false, Override.NONE), newPointDecision(street, at(10.0), anchors, true))
        val checked = ClockSample(1_000, 500, "boot-1")
        val now = ClockSample(61_000, 60_500, "boot-1")
        // Both samples share a boot, so the age is the elapsed difference: 60,500 - 500 = 60,000
        // ms.
        assertEquals(60_000L, ageMs(checked, now, 1_000))
        assertTrue(Lease(checked, 1_000).canCapture(now, DeviceState.ACTIVE, true))
        assertTrue(mayUploadExisting(DeviceState.ACTIVE))
        assertTrue(mayCleanTeamCopy(WorkspaceKind.TEAM, 0, 3_600_000, 1))
        assertEquals(7 * day + 5, historyExpiresAt(5, 5))
        assertEquals(CaptureCrop(0, 0, 10, 10), captureCrop(10, 10, 0, 0, 10, 10))
        assertTrue(UnlockWindow().apply { grant() }.allowed(0))
        WorkGpsState().run { assertTrue(accepts(start("s1", false)!!)) }
        assertThrows(IllegalArgumentException::class.java) { ClockSample(1_000, 500, " ") }
    }

    @Test fun ageAndLeaseAcrossReboot() {
        val start = ClockSample(10_000, 5_000, "a")
        // Same boot: elapsed time counts even when the wall clock went back; negative is unknown.
        assertEquals(2_000L, ageMs(start, ClockSample(1, 7_000, "a"), 0))
        assertNull(ageMs(start, ClockSample(20_000, 4_000, "a"), 0))
        // Another boot: wall time counts unless it lags the last seen wall time.
        assertEquals(5_000L, ageMs(start, ClockSample(15_000, 10, "b"), 15_000))
        assertNull(ageMs(start, ClockSample(14_999, 10, "b"), 15_000))
        val lease = Lease(start, 0)
        val five = Lease.FIVE_DAYS_MS
        // The lease holds while the elapsed age stays under FIVE_DAYS_MS and ends at exactly five
        // days.
        assertTrue(lease.canCapture(ClockSample(0, 5_000 + five - 1, "a"), DeviceState.ACTIVE, true))
        assertFalse(lease.canCapture(ClockSample(0, 5_000 + five, "a"), DeviceState.ACTIVE, true))
        // On another boot, a wall time 1 ms before the start gives an unknown age, which denies
        // capture.
        assertFalse(lease.canCapture(ClockSample(9_999, 0, "b"), DeviceState.ACTIVE, true))
        // A valid age alone is not enough: a SUSPENDED device or a false last flag also denies
        // capture.
        assertFalse(lease.canCapture(ClockSample(10_001, 0, "b"), DeviceState.SUSPENDED, true))
        assertFalse(lease.canCapture(ClockSample(10_001, 0, "b"), DeviceState.ACTIVE, false))
    }

    @Test fun unlockWindowGrace() {
        val grace = 180_000L
        UnlockWindow().run {
            assertFalse(allowed(0))
            // The grace is 180,000 ms from the first background call; the second call at 50,000
            // does not move it.
            grant(); background(1_000); background(50_000)
            assertTrue(allowed(1_000 + grace - 1))
            assertFalse(allowed(1_000 + grace))
        }
        UnlockWindow().run { grant(); background(5_000); assertFalse(allowed(4_999)) }
        UnlockWindow().run {
            grant(); background(0)
            // A resume within the grace keeps the unlock with no time limit afterwards. A later
            // resume passing true returns false and ends it.
            assertTrue(resume(grace - 1, false))
            assertTrue(allowed(10 * grace))
            assertFalse(resume(10 * grace, true))
            assertFalse(allowed(10 * grace))
        }
        // Resuming exactly at the grace length is too late.
        UnlockWindow().run { grant(); background(0); assertFalse(resume(grace, false)) }
    }

    @Test fun workGpsTickets() = WorkGpsState().run {
        // A running session refuses start(..., true). stopped(t1) is true at first and false once
        // t2 has been issued.
        val t1 = start("s", false)!!
        assertNull(start("s", true))
        assertTrue(stopped(t1))
        val t2 = start("s", false)!!
        assertFalse(stopped(t1))
        assertTrue(accepts(t2))
        // After pause only start(..., true) reopens the same session, while another id may start
        // with false. Either way, earlier tickets stop being accepted.
        pause()
        assertFalse(accepts(t2))
        assertNull(start("s", false))
        val t3 = start("s", true)!!
        pause()
        val t4 = start("x", false)!!
        assertFalse(accepts(t3))
        assertTrue(accepts(t4))
        // promote only renames the current session and keeps its ticket valid; finish drops both.
        assertFalse(promote("s", "y"))
        assertTrue(promote("x", "y"))
        assertEquals("y", sessionId)
        assertTrue(accepts(t4))
        finish()
        assertFalse(accepts(t4))
        assertNull(sessionId)
    }

    @Test fun newPointSpacingRule() {
        val anchors = listOf(Anchor(at(0.0)), Anchor(at(100.0)), Anchor(at(25.5), cancelled = true))
        fun check(m: Double, enabled: Boolean = true, manual: Boolean = false) =
            checkCapturePosition(street, at(m), null, anchors, enabled, manual)
        // A point exactly 25 m from the anchor at 0 fails, so the limit is inclusive; distanceM is
        // measured to that anchor.
        check(25.0).run { assertEquals("DISTANCE_RULE", code); assertEquals(25.0, distanceM!!, 1e-6); assertEquals(25.0, distanceLimitM) }
        // Rounding-level excess over 25 m still fails the rule.
        assertEquals("DISTANCE_RULE", check(25.0000000005).code)
        // The cancelled anchor at 25.5 m is ignored, so 25.01 m passes although it lies 0.49 m
        // from it.
        assertNull(check(25.01).code)
        assertEquals("DISTANCE_RULE", check(80.0).code)
        // A disabled rule or a manual capture returns no code; with no anchors, no distance is
        // reported either.
        check(1.0, enabled = false).run { assertNull(code); assertNull(distanceLimitM) }
        assertNull(check(1.0, manual = true).code)
        checkCapturePosition(street, at(0.0), null, emptyList(), true).run { assertNull(code); assertNull(distanceM) }
        // With the extra true flag, a point 1 m away gives (true, DISTANCE_RULE). At 50 m with 9 m
        // accuracy the result keeps DISTANCE_RULE but gives false.
        assertEquals(CaptureDecision(true, Override.DISTANCE_RULE), newPointDecision(street, at(1.0), anchors, true, true))
        assertEquals(CaptureDecision(false, Override.DISTANCE_RULE), newPointDecision(street, at(50.0, 9.0), anchors, true, true))
    }

    @Test fun existingPointAccuracyWaitAndEntrance() {
        val own = at(0.0)
        val anchors = listOf(Anchor(at(14.0)))
        // Given its own point, the check measures to that point under a 15 m limit, so 14.9 m
        // passes and 15.1 m gives RETURN_TO_POINT.
        checkCapturePosition(street, at(14.9), own, anchors, true).run {
            assertNull(code); assertTrue(existingPoint); assertEquals(15.0, distanceLimitM)
        }
        assertEquals("RETURN_TO_POINT", checkCapturePosition(street, at(15.1), own, anchors, true).code)
        // Accuracy is reported first: 9 m accuracy gives GPS_ACCURACY although 20 m is also past
        // the limit.
        assertEquals("GPS_ACCURACY", checkCapturePosition(street, at(20.0, 9.0), own, anchors, true).code)
        assertNull(checkCapturePosition(street, at(50.0, 8.0), null, anchors, true).code)
        assertEquals("GPS_ACCURACY", checkCapturePosition(street, at(50.0, 8.01), null, anchors, true).code)
        checkCapturePosition(street, null, own, anchors, true).run { assertEquals("GPS_WAIT", code); assertTrue(existingPoint) }
        val entrance = SessionPolicy(8.0, CaptureMode.ENTRANCE, 1)
        // ENTRANCE mode rejects any reading and any manual capture; only no reading without the
        // manual flag passes.
        assertEquals("ENTRANCE_HAS_NO_GPS", checkCapturePosition(entrance, at(0.0), null, anchors, true).code)
        assertEquals("ENTRANCE_HAS_NO_GPS", checkCapturePosition(entrance, null, null, anchors, true, true).code)
        assertNull(checkCapturePosition(entrance, null, null, anchors, true).code)
    }

    @Test fun uploadCleanupAndHistory() {
        assertTrue(mayUploadExisting(DeviceState.SUSPENDED))
        assertFalse(mayUploadExisting(DeviceState.REVOKED))
        val h3 = 3 * 3_600_000L
        // Cleaning needs the gap from the second argument to the third to reach the given number
        // of hours. Being 1 ms short, a SOLO workspace or any null gives false, and 2 throws.
        assertTrue(mayCleanTeamCopy(WorkspaceKind.TEAM, 1_000, 1_000 + h3, 3))
        assertFalse(mayCleanTeamCopy(WorkspaceKind.TEAM, 1_000, 999 + h3, 3))
        assertFalse(mayCleanTeamCopy(WorkspaceKind.SOLO, 1_000, 1_000 + h3, 3))
        assertFalse(mayCleanTeamCopy(WorkspaceKind.TEAM, null, h3, 3))
        assertFalse(mayCleanTeamCopy(WorkspaceKind.TEAM, 1_000, 1_000 + h3, null))
        assertThrows(IllegalArgumentException::class.java) { mayCleanTeamCopy(WorkspaceKind.TEAM, 0, h3, 2) }
        // Both cases give the first argument plus seven days; a null in either argument gives
        // null.
        assertEquals(9_000 + 7 * day, historyExpiresAt(9_000, 4_000))
        assertNull(historyExpiresAt(null, 4_000))
        assertNull(historyExpiresAt(9_000, null))
    }

    @Test fun captureCropClampsOrRejects() {
        // The negative start is clamped to 0 and the overhang past the 50-pixel height is trimmed.
        // A region starting at 120 in a 100-pixel width, or a zero width, throws.
        assertEquals(CaptureCrop(0, 10, 40, 40), captureCrop(100, 50, -5, 10, 40, 80))
        assertThrows(IllegalArgumentException::class.java) { captureCrop(100, 50, 120, 0, 150, 10) }
        assertThrows(IllegalArgumentException::class.java) { captureCrop(0, 50, 0, 0, 10, 10) }
    }

    @Test fun gpsStreamRecovery() = GpsStreamHealth().run {
        // Recovery falls due exactly 180 s after reset. After subscribing at 100 s and a reading
        // at 200 s, it falls due at 280 s.
        reset(0)
        assertFalse(recoveryDue(s(180) - 1))
        assertTrue(recoveryDue(s(180)))
        subscribed(s(100))
        accepted(tf(50), s(200))
        assertFalse(recoveryDue(s(279)))
        assertTrue(recoveryDue(s(280)))
        accepted(tf(200), s(200)); accepted(tf(200), s(200))
        // Claims succeed at 260 s and 320 s, and each is refused a second earlier. After those
        // two, a claim at 1,000 s is refused and the snapshot reports recoveryExhausted.
        assertFalse(claimRecovery(s(259)))
        assertTrue(claimRecovery(s(260)))
        assertFalse(claimRecovery(s(319)))
        assertTrue(claimRecovery(s(320)))
        assertFalse(claimRecovery(s(1_000)))
        snapshot(s(1_000)).run {
            assertEquals(3L, get("accepted")); assertEquals(2L, get("unique")); assertEquals(true, get("recoveryExhausted"))
        }
        reset(s(2_000))
        assertTrue(recoveryDue(s(2_180)))
    }

    @Test fun gpsSessionFixesAndWait() = GpsSession().run {
        assertFalse(accept(tf(1), s(1)))
        snapshot(s(1)).run { assertEquals("PAUSED", state); assertNull(waitMs) }
        setSubscribed(true)
        assertFalse(snapshot(s(1)).subscribed)
        // The wait counts from the first resume at 10 s; the second at 12 s does not restart it,
        // so it is 5,000 ms at 15 s.
        resume(s(10)); resume(s(12))
        assertEquals(5_000L, snapshot(s(15)).waitMs)
        // These are rejected: a zero timestamp, a time ahead of now and a time older than the last
        // accepted one. An equal time is accepted.
        assertFalse(accept(TimedGeoFix(at(0.0), 0), s(15)))
        assertFalse(accept(tf(16), s(15)))
        assertTrue(accept(tf(20), s(20)))
        assertFalse(accept(tf(19), s(20)))
        assertTrue(accept(tf(20), s(21)))
        // Fifteen seconds after the 20 s reading the state is still FIX. Twenty seconds after, it
        // is STALE, drops the usable reading and reports a wait again.
        snapshot(s(35)).run { assertEquals("FIX", state); assertNull(waitMs) }
        snapshot(s(40)).run { assertEquals("STALE", state); assertNull(usable); assertEquals(5_000L, waitMs) }
        pause("USER_PAUSED", clear = true); resume(s(50))
        assertEquals("SEARCHING", snapshot(s(50)).state)
    }

    @Test fun fullGnssRegistrationAndCallbacks() {
        FullGnssTracking(Gnss(supported = false)).run { start(); assertEquals("UNSUPPORTED", snapshot().result) }
        val b = Gnss()
        var notified = 0
        val t = FullGnssTracking(b) { notified++; error("listener") }
        t.start(); t.start()
        assertEquals(1, b.registers)
        t.snapshot().run { assertEquals("ACCEPTED", result); assertTrue(active) }
        // Counting restarts here. The listener throws every time, yet all three events are
        // counted, and it runs for two of them.
        notified = 0
        val first = b.callback!!
        first(null); first(null); first(true)
        assertEquals(3L, t.snapshot().events)
        assertEquals(2, notified)
        t.stop()
        assertEquals(1, b.unregisters)
        assertFalse(t.snapshot().active)
        // After stop and a new start, the callback from the first registration is ignored and the
        // event count starts again at 0.
        t.start()
        assertEquals(2, b.registers)
        first(true)
        assertEquals(0L, t.snapshot().events)
        // A register returning false gives REJECTED and ignores its callback. One that throws
        // gives ERROR naming the exception class. Both unregister once.
        val rejected = Gnss(accept = false)
        FullGnssTracking(rejected).run {
            start(); rejected.callback!!(true)
            assertEquals("REJECTED", snapshot().result); assertEquals(0L, snapshot().events); assertEquals(1, rejected.unregisters)
        }
        val failing = Gnss(registerFails = true)
        FullGnssTracking(failing).run {
            start()
            assertEquals("ERROR", snapshot().result); assertEquals("IllegalStateException", snapshot().error); assertEquals(1, failing.unregisters)
        }
    }

    @Test fun fullGnssCleanupRetries() {
        val b = Gnss(unregisterFailures = 3)
        val t = FullGnssTracking(b)
        // A failed unregister leaves tracking active with STOP_PENDING, and start then does not
        // register again.
        t.start(); t.stop()
        t.snapshot().run { assertEquals("STOP_PENDING", result); assertTrue(cleanupPending); assertTrue(active) }
        t.start()
        assertEquals(1, b.registers)
        // After three failed attempts the result is STOP_FAILED, and a further retryStop makes no
        // unregister call.
        t.retryStop(); t.retryStop()
        t.snapshot().run { assertEquals("STOP_FAILED", result); assertEquals(3, cleanupAttempts) }
        t.retryStop()
        assertEquals(3, b.unregisters)
        val once = Gnss(unregisterFailures = 1)
        FullGnssTracking(once).run {
            // One failed unregister followed by a successful retry clears the pending state and
            // the error, and start registers anew.
            start(); stop(); retryStop()
            snapshot().run { assertEquals("STOPPED", result); assertFalse(cleanupPending); assertFalse(active); assertNull(error) }
            start()
            assertEquals(2, once.registers)
        }
    }
}
