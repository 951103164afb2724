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
