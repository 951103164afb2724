/*
 * Pure offline rules: distance between fixes, reboot-aware elapsed time, point acceptance, and
 * when uploads, team-copy cleanup and history expiry apply.
 */
package teldara.offline

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

fun distanceM(a: GeoFix, b: GeoFix): Double {
    val dLat = Math.toRadians(b.latitude - a.latitude)
    val dLng = Math.toRadians(b.longitude - a.longitude)
    val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLng / 2).pow(2)
    // Haversine on a mean Earth radius in metres; clamping h stops rounding from giving sqrt a
    // negative value.
    return 6_371_008.8 * 2 * atan2(sqrt(h.coerceIn(0.0, 1.0)), sqrt((1 - h).coerceIn(0.0, 1.0)))
}

fun ageMs(start: ClockSample, now: ClockSample, lastSeenWallMs: Long): Long? {
    if (start.bootId == now.bootId) return (now.elapsedMs - start.elapsedMs).takeIf { it >= 0 }
    // After a reboot elapsed time is unusable, so wall time counts unless it lags the latest seen
    // wall time: start 1000, last seen 5000, now 4000 gives null.
    if (now.wallMs < maxOf(start.wallMs, lastSeenWallMs)) return null
    return now.wallMs - start.wallMs
}

fun newPointDecision(
    policy: SessionPolicy,
    fix: GeoFix?,
    anchors: List<Anchor>,
    distanceRuleEnabled: Boolean,
    manualPoint: Boolean = false,
): CaptureDecision =
    checkCapturePosition(policy, fix, null, anchors, distanceRuleEnabled, manualPoint).let {
        // Accepted when no code comes back; a manual point is tagged as overriding the distance
        // rule.
        CaptureDecision(it.code == null, if (manualPoint) Override.DISTANCE_RULE else Override.NONE)
    }

fun mayUploadExisting(device: DeviceState): Boolean = device != DeviceState.REVOKED

fun mayCleanTeamCopy(kind: WorkspaceKind, readyAtMs: Long?, nowMs: Long, retentionHours: Int?): Boolean {
    if (kind != WorkspaceKind.TEAM || readyAtMs == null || retentionHours == null) return false
    require(retentionHours in listOf(1, 3, 6, 12, 24))
    // Three hours needs 10,800,000 ms since ready; a clock earlier than ready never qualifies.
    return nowMs >= readyAtMs && nowMs - readyAtMs >= retentionHours * 3_600_000L
}

fun historyExpiresAt(completedAtMs: Long?, fullySyncedAtMs: Long?): Long? =
    if (completedAtMs == null || fullySyncedAtMs == null) null else maxOf(completedAtMs, fullySyncedAtMs) + 7L * 24 * 60 * 60 * 1000
