/*
 * An example for callers of the offline rules (teldara.offline, plain Kotlin without Android): it
 * calls several of them on given values and prints the results. The README says how to run it.
 */
package app.teldara.start

import teldara.offline.Anchor
import teldara.offline.CaptureMode
import teldara.offline.ClockSample
import teldara.offline.DeviceState
import teldara.offline.GeoFix
import teldara.offline.Lease
import teldara.offline.SessionPolicy
import teldara.offline.UnlockWindow
import teldara.offline.WorkGpsState
import teldara.offline.WorkspaceKind
import teldara.offline.ageMs
import teldara.offline.captureCrop
import teldara.offline.checkCapturePosition
import teldara.offline.distanceM
import teldara.offline.historyExpiresAt
import teldara.offline.mayCleanTeamCopy
import teldara.offline.mayUploadExisting
import teldara.offline.newPointDecision

/**
 * Runs each offline rule once on fixed inputs and prints its result next to a label; it takes no
 * arguments and reads no input.
 */
fun main() {
    val point = GeoFix(55.7961, 49.1064, 4.0)
    // Differs from point only by 0.0002° of latitude, about 22 m north, with a worse accuracy of 5
    // m.
    val nextDoor = GeoFix(55.7963, 49.1064, 5.0)
    val street = SessionPolicy(mode = CaptureMode.STREET, maxPhotosPerPoint = 2)
    println("distanceM between the fixes: ${distanceM(point, nextDoor)}")
    println("newPointDecision next door: ${newPointDecision(street, nextDoor, listOf(Anchor(point)), distanceRuleEnabled = true)}")
    // Same inputs as the call above, so any difference in the printed result comes from
    // manualPoint alone.
    println("newPointDecision, a manual point: ${newPointDecision(street, nextDoor, listOf(Anchor(point)), true, manualPoint = true)}")
    println("checkCapturePosition at 20 m accuracy: ${checkCapturePosition(street, GeoFix(55.8, 49.1, 20.0), null, emptyList(), true)}")
    val checked = ClockSample(wallMs = 1_700_000_000_000, elapsedMs = 60_000, bootId = "boot-1")
    // One hour later by the wall clock, while elapsedMs fell from 60 000 to 5 000 and bootId
    // changed, as after a restart.
    val afterReboot = ClockSample(wallMs = 1_700_003_600_000, elapsedMs = 5_000, bootId = "boot-2")
    println("ageMs across a reboot: ${ageMs(checked, afterReboot, lastSeenWallMs = checked.wallMs)}")
    println("Lease.canCapture an hour later: ${Lease(checked, checked.wallMs).canCapture(afterReboot, DeviceState.ACTIVE, parentActive = true)}")
    println("mayUploadExisting from a revoked device: ${mayUploadExisting(DeviceState.REVOKED)}")
    // Ready at 0 and checked at 14 400 000 ms, which is 4 h, against a retention of 3.
    println("mayCleanTeamCopy 4 h after ready, 3 h retention: ${mayCleanTeamCopy(WorkspaceKind.TEAM, 0, 4 * 3_600_000L, 3)}")
    println("historyExpiresAt: ${historyExpiresAt(completedAtMs = 1_000, fullySyncedAtMs = 5_000)}")
    println("captureCrop of a box past the edges: ${captureCrop(100, 80, -5, 10, 40, 90)}")
    // graceMs is 3 minutes; the window is granted and then backgrounded at time 0.
    val window = UnlockWindow(graceMs = 180_000).apply { grant(); background(now = 0) }
    // The second check falls exactly on the grace limit, 180 000 ms.
    println("UnlockWindow 2 min, then 3 min in the background: ${window.allowed(120_000)}, ${window.allowed(180_000)}")
    val gps = WorkGpsState()
    val ticket = gps.start("session-1", resumePaused = false)!!
    // The template evaluates left to right, so the first accepts runs before pause and the second
    // after it.
    println("WorkGpsState ticket before and after a pause: ${gps.accepts(ticket)}, ${gps.pause().let { gps.accepts(ticket) }}")
}
