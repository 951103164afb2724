/*
 * Reference position for spacing checks; checkCapturePosition skips cancelled anchors.
 */
package teldara.offline

data class Anchor(val fix: GeoFix, val cancelled: Boolean = false)
