/*
 * Signals a rejected capture position, using the check's code as the message, or CAPTURE_ALLOWED
 * when the code is null.
 */
package app.teldara.core

import teldara.offline.CaptureCheck

class CapturePositionException(
    val assessment: CaptureCheck,
    val ageMs: Long? = null,
) : IllegalStateException(assessment.code ?: "CAPTURE_ALLOWED") {
    /**
     * Flattens the check into a map, labelling existingPoint as EXISTING or NEW; gpsAgeMs stays
     * null when no age was given.
     */
    fun details(): Map<String, Any?> = mapOf(
        "mode" to assessment.mode.name,
        "pointMode" to if (assessment.existingPoint) "EXISTING" else "NEW",
        "accuracyM" to assessment.accuracyM,
        "thresholdM" to assessment.thresholdM,
        "distanceM" to assessment.distanceM,
        "distanceLimitM" to assessment.distanceLimitM,
        "gpsAgeMs" to ageMs,
    )
}
