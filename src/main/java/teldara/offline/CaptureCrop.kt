/*
 * Pixel rectangle given as an origin plus a size, produced by captureCrop.
 */
package teldara.offline

data class CaptureCrop(val left: Int, val top: Int, val width: Int, val height: Int)

/*
 * Clamps a left/top/right/bottom box into the image bounds and converts it to an origin plus a
 * size, throwing when no area remains.
 */
fun captureCrop(
    width: Int,
    height: Int,
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
): CaptureCrop {
    require(width > 0 && height > 0)
    val clampedLeft = left.coerceIn(0, width)
    val clampedTop = top.coerceIn(0, height)
    val clampedRight = right.coerceIn(0, width)
    val clampedBottom = bottom.coerceIn(0, height)
    // Example: width 100, left -5, right 40 gives left 0 and width 40; if right is not greater
    // than left after clamping, this throws.
    require(clampedRight > clampedLeft && clampedBottom > clampedTop) { "INVALID_CAMERA_CROP" }
    return CaptureCrop(clampedLeft, clampedTop, clampedRight - clampedLeft, clampedBottom - clampedTop)
}
