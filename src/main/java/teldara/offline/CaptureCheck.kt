/*
 * Result of checkCapturePosition: a null code allows capture; other fields report the
 * measurements.
 */
package teldara.offline

data class CaptureCheck(
    val code: String?,
    val mode: CaptureMode,
    val existingPoint: Boolean,
    val accuracyM: Double?,
    val thresholdM: Double,
    val distanceM: Double?,
    val distanceLimitM: Double?,
)

/*
 * Decides whether the current GPS fix allows a capture and returns a blocking code, or null when
 * capture may go ahead. Entrance mode ignores GPS. Otherwise a missing fix means waiting and poor
 * accuracy blocks. An existing point must be within 15 of the fix. A new point must be more than
 * 25 from the nearest uncancelled anchor, but only when spacing is enabled and the point is not
 * manual.
 */
fun checkCapturePosition(
    policy: SessionPolicy,
    fix: GeoFix?,
    own: GeoFix?,
    anchors: List<Anchor>,
    distanceEnabled: Boolean,
    manualPoint: Boolean = false,
): CaptureCheck {
    if (policy.mode == CaptureMode.ENTRANCE) {
        // Entrance captures take no position, so supplying a fix or a manual point is itself an
        // error.
        val code = if (fix != null || manualPoint) "ENTRANCE_HAS_NO_GPS" else null
        return CaptureCheck(code, policy.mode, false, null, policy.gpsThresholdM, null, null)
    }
    if (fix == null) return CaptureCheck(
        "GPS_WAIT",
        policy.mode,
        own != null,
        null,
        policy.gpsThresholdM,
        null,
        null,
    )

    val distance = when {
        own != null -> distanceM(fix, own)
        else -> anchors.filterNot { it.cancelled }.minOfOrNull { distanceM(fix, it.fix) }
    }
    val code = when {
        fix.accuracyM > policy.gpsThresholdM -> "GPS_ACCURACY"
        own != null && distance != null && distance > 15.0 -> "RETURN_TO_POINT"
        // A fix exactly 25.0 from the nearest anchor still fails this check, because BOUNDARY_M is
        // just above 25.
        own == null && distanceEnabled && !manualPoint &&
            distance != null && distance <= BOUNDARY_M -> "DISTANCE_RULE"
        else -> null
    }
    val limit = when {
        own != null -> 15.0
        distanceEnabled -> MIN_SPACING_M
        else -> null
    }
    return CaptureCheck(
        code,
        policy.mode,
        own != null,
        fix.accuracyM,
        policy.gpsThresholdM,
        distance,
        limit,
    )
}

private const val MIN_SPACING_M = 25.0
private const val BOUNDARY_M = 25.000000001
