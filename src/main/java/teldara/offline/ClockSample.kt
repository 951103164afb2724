/*
 * Paired wall-clock and elapsed readings with a boot id; negative readings and blank ids are
 * rejected.
 */
package teldara.offline

data class ClockSample(val wallMs: Long, val elapsedMs: Long, val bootId: String) {
    init {
        require(wallMs >= 0 && elapsedMs >= 0 && bootId.isNotBlank())
    }
}
