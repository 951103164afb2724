/*
 * A position fix whose constructor rejects out-of-range coordinates and negative or non-finite
 * accuracy.
 */
package teldara.offline

data class GeoFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyM: Double,
) {
    init {
        require(latitude in -90.0..90.0)
        require(longitude in -180.0..180.0)
        require(accuracyM.isFinite() && accuracyM >= 0.0)
    }
}
