/*
 * Burns a caption and an optional crosshair into a camera JPEG, and can later draw annotation
 * shapes on the result without covering the caption. render decodes the bytes and passes the
 * bitmap to renderBitmap. renderBitmap wraps the caption text and shrinks it until it fits, then
 * draws the photo, crosshair and a translucent info box onto a new bitmap, scales it down to at
 * most 2560 px on the long edge and encodes it as JPEG. The returned metadata records the info box
 * in scaled coordinates, and annotate reads that infoRect to clip the box out. layout normalises a
 * user choice into the chosen object that renderBitmap reads.
 */
package app.teldara.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

object PreparedPhotoRenderer {
    /**
     * ByteArray compares by reference, so the generated equals compares bytes by identity, not by
     * content.
     */
    data class Result(val bytes: ByteArray, val image: JSONObject)

    /**
     * Every key always gets a known value: an unknown or missing position becomes BL, and anything
     * other than LARGE or DENSE becomes STANDARD or NORMAL. A null input therefore yields BL,
     * STANDARD and NORMAL, and renderBitmap's getString calls on chosen always find their keys.
     */
    fun layout(input: JSONObject?) = JSONObject()
        .put("position", input?.optString("position")?.takeIf { it in listOf("TL","TR","BL","BR","ABOVE","BELOW") } ?: "BL")
        .put("textSize", if (input?.optString("textSize") == "LARGE") "LARGE" else "STANDARD")
        .put("density", if (input?.optString("density") == "DENSE") "DENSE" else "NORMAL")

    /**
     * The decoded bitmap is recycled whether rendering returns or throws; bytes that will not
     * decode raise INVALID_CAMERA_IMAGE.
     */
    fun render(jpeg: ByteArray, params: JSONObject, context: JSONObject, chosen: JSONObject): Result {
        val original = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: throw IllegalStateException("INVALID_CAMERA_IMAGE")
        try { return renderBitmap(original, params, context, chosen) } finally { original.recycle() }
    }

    /**
     * The caller keeps ownership of original, which is never recycled here. params supplies the
     * mode and caption text, context supplies the frame and coordinates, and chosen supplies the
     * layout.
     */
    fun renderBitmap(
        original: Bitmap,
        params: JSONObject,
        context: JSONObject,
        chosen: JSONObject,
    ): Result {
        val frame = context.getJSONObject("frame")
        val entrance = params.getString("mode") == "ENTRANCE"
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; typeface = Typeface.create("sans-serif", Typeface.NORMAL) }
        // The base text size is 2.5 percent of the shorter side, or 3.2 percent for LARGE, and
        // never below 22 px; for example, a 3000x4000 photo gives 75 px, or 96 px when large.
        var textSize = max(22f, min(original.width, original.height) * if (chosen.getString("textSize") == "LARGE") 0.032f else 0.025f)
        paint.textSize = textSize
        var padding = max(8f, textSize * 0.65f)
        val position = chosen.getString("position")
        // ABOVE and BELOW put the caption in a strip added to the canvas instead of over the
        // photo, which changes the width rule, the fit check and the box position below.
        val aboveOrBelow = position in listOf("ABOVE", "BELOW")
        val photoWidth = original.width
        // Outside entrance mode, the first line is latitude and longitude with six decimals;
        // Locale.US keeps the decimal separator a dot.
        val line1 = if (entrance) "${params.optString("address")} · подъезд ${params.optString("entrance")} · этаж ${frame.getInt("floor")}" else "%.6f, %.6f".format(Locale.US, context.getDouble("latitude"), context.getDouble("longitude"))
        // Each entry pairs its text with a bold flag, and only the first line is bold.
        val textLines = mutableListOf(line1 to true)
        // When the address is not freeform, the joined city and refinement line is added even if
        // both are blank; that empty string then wraps to no lines.
        if (params.optString("addressSource") == "FREEFORM") params.optString("locationComment").takeIf { it.isNotBlank() }?.let { textLines += it to false }
        else textLines += listOf(params.optString("city"), params.optString("refinement")).filter { it.isNotBlank() }.joinToString(" · ") to false
        // Weight is printed through Double's toString, so 5 appears as 5.0, followed by the unit
        // or the default unit.
        val objectData = buildList { params.optString("material").takeIf { it.isNotBlank() }?.let(::add); if (params.has("weight") && !params.isNull("weight")) add("${params.getDouble("weight")} ${params.optString("unit", "шт")}") }
        if (objectData.isNotEmpty()) textLines += objectData.joinToString(" · ") to false
        params.optString("nickname").takeIf { it.isNotBlank() }?.let { textLines += params.getString("nickname") to false }
        val wrapped = mutableListOf<Pair<String, Boolean>>()
        var lineHeight = 0f
        var infoHeight = 0
        // Wrap the lines and shrink the text until the info block fits on the photo.
        while (true) {
            wrapped.clear()
            paint.textSize = textSize
            padding = max(4f, textSize * 0.65f)
            lineHeight = textSize * 1.28f
            // An overlay box reserves four paddings of width (an outer margin on each side plus
            // inner padding), while a strip reserves two; coerceAtLeast keeps breakText from
            // getting a zero or negative width.
            val maxTextWidth = (photoWidth - padding * if (aboveOrBelow) 2 else 4).coerceAtLeast(1f)
            textLines.forEach { (fullText, bold) ->
                paint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
                var rest = fullText.replace(Regex("[\\r\\n]+"), " ")
                while (rest.isNotEmpty()) {
                    // breakText returns how many characters fit, and forcing at least one
                    // guarantees progress even when a single glyph is wider than the limit.
                    var count = paint.breakText(rest, true, maxTextWidth, null).coerceAtLeast(1)
                    // The line breaks at the last space only if that space lies past the middle of
                    // the fitting run; for example, with count 40 and the last space at 12, all 40
                    // characters are kept and the word is split.
                    if (count < rest.length) { val space = rest.substring(0, count).lastIndexOf(' ').takeIf { it > count / 2 }; if (space != null) count = space }
                    wrapped += rest.substring(0, count).trim() to bold
                    rest = rest.substring(count).trimStart()
                }
            }
            // For example, 4 lines at 75 px text give 4*96 + 2*48.75 = 481.5, which is rounded up
            // to 482.
            infoHeight = ceil(wrapped.size * lineHeight + padding * 2).toInt()
            // A strip always fits because it grows the canvas. An overlay must fit inside the
            // photo height together with its outer margins; otherwise the text shrinks by 10
            // percent per pass, down to 8 px, after which INFO_BLOCK_TOO_LONG is thrown.
            if (aboveOrBelow || wrapped.size * lineHeight + padding * 4 <= original.height) break
            if (textSize <= 8f) throw IllegalStateException("INFO_BLOCK_TOO_LONG")
            textSize = max(8f, textSize * 0.9f)
        }
        // An overlay box is as wide as its longest wrapped line plus two paddings, capped at the
        // photo width; the typeface is reset for each line because bold and regular text measure
        // differently.
        val boxWidth = if (aboveOrBelow) photoWidth else minOf(photoWidth, wrapped.maxOf { paint.typeface = Typeface.create("sans-serif", if (it.second) Typeface.BOLD else Typeface.NORMAL); paint.measureText(it.first).toDouble() }.plus(padding * 2).let { ceil(it).toInt() })
        // Strip layouts add infoHeight to the canvas height, and the dark fill shows wherever the
        // photo does not cover.
        val output = Bitmap.createBitmap(photoWidth, original.height + if (aboveOrBelow) infoHeight else 0, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(Color.rgb(17, 23, 21))
        val photoTop = if (position == "ABOVE") infoHeight.toFloat() else 0f
        canvas.drawBitmap(original, 0f, photoTop, null)
        // Translating by photoTop lets crosshair work in photo coordinates, so it stays centred on
        // the photo rather than on the taller canvas.
        canvas.save(); canvas.translate(0f, photoTop)
        crosshair(canvas, original.width.toFloat(), original.height.toFloat(), frame)
        canvas.restore()
        // coerceAtLeast clamps a right-aligned box that is as wide as the photo to the left edge.
        val x = when (position) {
            "TR", "BR" -> photoWidth - boxWidth - padding
            "ABOVE", "BELOW" -> 0f
            else -> padding
        }.coerceAtLeast(0f)
        // Bottom corners sit one padding above the photo's lower edge, and a BELOW strip starts
        // right under the photo.
        val y = when (position) {
            "TL", "TR" -> padding
            "ABOVE" -> 0f
            "BELOW" -> original.height.toFloat()
            else -> original.height - infoHeight - padding
        }.coerceAtLeast(0f)
        // DENSE makes the box background more opaque, with alpha 225 instead of 175.
        paint.color = Color.argb(if (chosen.getString("density") == "DENSE") 225 else 175, 12, 18, 15)
        canvas.drawRect(x, y, x + boxWidth, y + infoHeight, paint)
        paint.color = Color.WHITE
        // Offsetting the baseline by -fontMetrics.top puts the top of the first line's glyphs at
        // the inner padding; each following line moves down by lineHeight.
        wrapped.forEachIndexed { index, (text, bold) -> paint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL); canvas.drawText(text, x + padding, y + padding - paint.fontMetrics.top + index * lineHeight, paint) }
        val maxEdge = 2560
        // The scale only ever shrinks: a 3000x4482 output gets 2560/4482, about 0.571, while
        // anything within 2560 px keeps a scale of 1.
        val scale = minOf(1.0, maxEdge.toDouble() / maxOf(output.width, output.height))
        val resized = Bitmap.createScaledBitmap(output, (output.width * scale).toInt(), (output.height * scale).toInt(), true)
        // infoRect is [x, y, width, height] in the scaled image, with width and height trimmed so
        // the rectangle never runs past the resized bitmap.
        val infoRect = JSONArray(listOf((x * scale).toInt(), (y * scale).toInt(), minOf((boxWidth * scale).toInt(), resized.width - (x * scale).toInt()), minOf((infoHeight * scale).toInt(), resized.height - (y * scale).toInt())))
        val metadata = JSONObject()
            .put("formatVersion", 1).put("contentVersion", 1).put("width", resized.width).put("height", resized.height)
            .put("infoRect", infoRect).put("layout", chosen).put("edited", false)
        // The identity check avoids recycling the same bitmap twice when the scaled bitmap is
        // output itself.
        return try { Result(encode(resized), metadata) }
            finally { if (resized !== output) resized.recycle(); output.recycle() }
    }

    private fun encode(bitmap: Bitmap): ByteArray {
        val output = ByteArrayOutputStream()
        // If compress returns false, check throws IllegalStateException.
        check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output))
        // Encoded data over 8 MiB is rejected with PHOTO_TOO_LARGE instead of being returned.
        return output.toByteArray().also { check(it.size <= 8 * 1024 * 1024) { "PHOTO_TOO_LARGE" } }
    }

    private fun crosshair(c: Canvas, w: Float, h: Float, frame: JSONObject) {
        // Kind -1 returns early, and any kind number that crosshairDraw does not match draws
        // nothing.
        val kind = frame.getInt("crosshair"); if (kind == -1) return
        val style = frame.getJSONObject("crosshairStyle")
        val base = min(w, h)
        // The arm length is 2.5 percent of the shorter side, at least 8 px, times the style's size
        // factor; for example, 3000 px gives 75.
        val size = max(8f, base*0.025f) * style.optDouble("size",1.0).toFloat()
        // For example, a 3000 px shorter side gives a stroke of about 5.45 px at factor 1.
        val thickness = max(1f, base/550f*style.optDouble("thickness",1.0).toFloat())
        val cx = w/2; val cy = h/2
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The outline pass draws the same shape first in a dark colour with a wider stroke, so the
        // coloured pass on top is left with a dark border.
        if (style.optBoolean("outline", true)) crosshairDraw(paint, style, thickness, kind, c, cx, cy, size, Color.rgb(16,20,19), max(2f, base/650f))
        crosshairDraw(paint, style, thickness, kind, c, cx, cy, size, Color.parseColor(style.optString("color","#B9FF23")), 0f)
    }

    private fun crosshairDraw(paint: Paint, style: JSONObject, thickness: Float, kind: Int, canvas: Canvas, cx: Float, cy: Float, size: Float, color: Int, extra: Float) {
        // Assigning color resets alpha, so opacity has to be applied after it; extra widens the
        // stroke only for the outline pass.
        paint.color = color; paint.alpha = (255 * style.optDouble("opacity",1.0)).toInt(); paint.strokeWidth = thickness + extra; paint.style = Paint.Style.STROKE
        // Kinds 0 and 2 draw a filled centre dot, and the style is switched back to stroke for the
        // shapes that follow.
        if (kind in listOf(0,2)) { paint.style = Paint.Style.FILL; canvas.drawCircle(cx, cy, max(1f, thickness*2) + extra/2, paint); paint.style = Paint.Style.STROKE }
        if (kind in listOf(2,5)) canvas.drawCircle(cx, cy, size*.65f, paint)
        // The four arms stop a fifth of size short of the centre, which leaves the centre open.
        if (kind in listOf(1,5)) { val gap=size*.2f; canvas.drawLine(cx-size,cy,cx-gap,cy,paint); canvas.drawLine(cx+gap,cy,cx+size,cy,paint); canvas.drawLine(cx,cy-size,cx,cy-gap,paint); canvas.drawLine(cx,cy+gap,cx,cy+size,paint) }
        // Kind 3 draws an L-shaped bracket at each corner of a square of half-width size, each leg
        // running from 55 percent of size out to the corner.
        if (kind == 3) for (sx in listOf(-1,1)) for (sy in listOf(-1,1)) { val bx=cx+sx*size; val by=cy+sy*size; canvas.drawLine(cx+sx*size*.55f, by, bx, by, paint); canvas.drawLine(bx, by, bx, cy+sy*size*.55f, paint) }
    }

    /**
     * Returns a new JPEG with the draft's items drawn on it. context is only used to load the
     * label font; when it is null, bold sans-serif is used instead.
     */
    fun annotate(
        jpeg: ByteArray,
        metadata: JSONObject,
        draft: JSONObject,
        context: Context? = null,
    ): ByteArray {
        val source = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            ?: throw IllegalStateException("INVALID_CAMERA_IMAGE")
        // Canvas needs a mutable bitmap, so a mutable ARGB copy is made and the decoded source is
        // freed at once.
        val bitmap = source.copy(Bitmap.Config.ARGB_8888, true); source.recycle()
        try {
        val labelTypeface = context?.let {
            Typeface.createFromAsset(it.assets, "flutter_assets/assets/fonts/Manrope.ttf")
                .let { base -> Typeface.create(base, Typeface.BOLD) }
        } ?: Typeface.create("sans-serif", Typeface.BOLD)
        val canvas = Canvas(bitmap)
        val info = metadata.getJSONArray("infoRect")
        canvas.save()
        @Suppress("DEPRECATION")
        canvas.clipOutRect(info.getInt(0), info.getInt(1), info.getInt(0)+info.getInt(2), info.getInt(1)+info.getInt(3))
        // Missing items give an empty array, and more than 200 items fail require with
        // IllegalArgumentException.
        val items = draft.optJSONArray("items") ?: JSONArray(); require(items.length() <= 200)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i); val type = item.getString("type")
            require(type in listOf("arrow", "circle", "rect", "text", "freehand"))
            paint.color = Color.parseColor(item.optString("color", "#B9FF23"))
            paint.style = Paint.Style.STROKE
            val opacity = item.optDouble("opacity", 1.0).also { v -> require(v.isFinite() && v in 0.0..1.0) }
            paint.alpha = (255 * opacity).roundToInt()
            // Out-of-range widths are clamped to 0.1 to 3 percent of the shorter side rather than
            // rejected; the default 0.004 on 3000 px gives 12 px.
            val strokeFraction = item.optDouble("width", 0.004).coerceIn(0.001, 0.03)
            paint.strokeWidth = (min(bitmap.width, bitmap.height) * strokeFraction).toFloat()
            // Coordinates are fractions of the bitmap size; missing keys default to 0, and values
            // that are not finite or lie outside 0..1 fail require.
            fun value(key: String, size: Int) = item.optDouble(key, 0.0).also { v -> require(v.isFinite() && v in 0.0..1.0) } * size
            val x1 = value("x", bitmap.width).toFloat(); val y1 = value("y", bitmap.height).toFloat()
            val x2 = value("x2", bitmap.width).toFloat(); val y2 = value("y2", bitmap.height).toFloat()
            val rotation = item.optDouble("rotation", 0.0).also { v -> require(v.isFinite() && v in -180.0..180.0) }.toFloat()
            // Text rotates about its anchor point, and other shapes rotate about the midpoint
            // between their two corners.
            var pivotX = (if (type == "text") x1 else (x1+x2)/2f)
            var pivotY = (if (type == "text") y1 else (y1+y2)/2f)
            // Freehand strokes rotate around the centre of their bounding box.
            if (type == "freehand") {
                val points = item.getJSONArray("points"); require(points.length() in 1..2000)
                val xs = List(points.length()) { p -> points.getJSONArray(p).getDouble(0) * bitmap.width }
                val ys = List(points.length()) { p -> points.getJSONArray(p).getDouble(1) * bitmap.height }
                pivotX = ((xs.min()+xs.max())/2.0).toFloat(); pivotY = ((ys.min()+ys.max())/2.0).toFloat()
            }
            // Saving and restoring around each item keeps one item's rotation from carrying over
            // to later items.
            canvas.save(); canvas.rotate(rotation, pivotX, pivotY)
            when (type) {
                "rect" -> canvas.drawRect(min(x1,x2), min(y1,y2), max(x1,x2), max(y1,y2), paint)
                "circle" -> canvas.drawOval(min(x1,x2), min(y1,y2), max(x1,x2), max(y1,y2), paint)
                "arrow" -> {
                    canvas.drawLine(x1,y1,x2,y2,paint); val angle = atan2(y2-y1, x2-x1)
                    // Each arrowhead arm is five stroke widths long, at least 14 px, and drawn
                    // back from the tip 0.55 rad to either side of the shaft direction.
                    val head = max(14f, paint.strokeWidth*5f)
                    for (s in listOf(-1,1)) canvas.drawLine(x2,y2, x2 - cos(angle+.55f*s)*head, y2 - sin(angle+.55f*s)*head, paint)
                }
                "text" -> {
                    paint.style = Paint.Style.FILL; paint.typeface = labelTypeface
                    // Text size is 1.5 to 15 percent of the shorter side, and x1,y1 is the start
                    // of the baseline.
                    paint.textSize = (item.optDouble("size", 0.04).coerceIn(0.015,0.15) * min(bitmap.width, bitmap.height)).toFloat()
                    // Line breaks become spaces because drawText draws a single line; text longer
                    // than 200 characters is rejected.
                    val textValue = item.optString("text").replace(Regex("[\\r\\n]+"), " "); require(textValue.length <= 200)
                    canvas.drawText(textValue, x1, y1, paint)
                }
                "freehand" -> {
                    val path = Path()
                    val points = item.getJSONArray("points"); require(points.length() <= 2000)
                    for (p in 0 until points.length()) { val point = points.getJSONArray(p); val px = point.getDouble(0); val py = point.getDouble(1); require(px.isFinite() && py.isFinite() && px in 0.0..1.0 && py in 0.0..1.0)
                        // The first point starts the path and each later point adds a segment, so
                        // a single point gives a path with no segments.
                        if (p == 0) path.moveTo((px*bitmap.width).toFloat(), (py*bitmap.height).toFloat()) else path.lineTo((px*bitmap.width).toFloat(), (py*bitmap.height).toFloat()) }
                    canvas.drawPath(path, paint)
                }
            }
            canvas.restore()
        }
        // The first restore removes the clip, and the finally block recycles the working copy
        // whether encoding succeeds or throws.
        canvas.restore(); return encode(bitmap)
        } finally {
            bitmap.recycle()
        }
    }
}
