/*
 * Pixel rectangle given as an origin plus a size, produced by captureCrop.
 */
package teldara.offline

data class CaptureCrop(val left: Int, val top: Int, val width: Int, val height: Int)
