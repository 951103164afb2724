/*
 * Throws on a non-positive or infinite threshold, or a photo limit outside 1 to 3.
 */
package teldara.offline

data class SessionPolicy(
    val gpsThresholdM: Double = 8.0,
    val mode: CaptureMode,
    val maxPhotosPerPoint: Int,
) { init { require(gpsThresholdM.isFinite() && gpsThresholdM > 0); require(maxPhotosPerPoint in 1..3) } }
