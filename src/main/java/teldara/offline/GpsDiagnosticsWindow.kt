/*
 * Keeps a rolling window of accepted fixes, capped at 120 entries and reaching at most 30 s back
 * from the newest. On demand it reduces the window to a Summary of timing, distance and accuracy
 * figures. add expects strictly increasing timestamps. summary works on a copy of the window and
 * leaves it unchanged.
 */
package teldara.offline

import kotlin.collections.ArrayDeque

/** Retained raw accepted-fix evidence for diagnostics-only GNSS interval/motion display. */
internal class GpsDiagnosticsWindow {
    private val values = ArrayDeque<TimedGeoFix>()

    fun clear() = values.clear()

    fun add(value: TimedGeoFix) {
        // A fix whose timestamp is the same as or earlier than the newest is dropped, so every
        // interval is positive.
        if (values.lastOrNull()?.let { value.elapsedNanos <= it.elapsedNanos } == true) return
        values.addLast(value)
        // The new fix is never trimmed, because it cannot be older than itself minus 30 s. For
        // example, with the newest fix at 40 s, entries before 10 s are removed.
        while (values.size > 120 || values.first().elapsedNanos < value.elapsedNanos - 30_000_000_000L) values.removeFirst()
    }

    fun summary(): Summary? {
        if (values.isEmpty()) return null
        val list = values.toList()
        val segments = buildList(list.size - 1) {
            list.zipWithNext { a, b -> add(distanceM(a.fix, b.fix)) }
        }
        val intervals = list.zipWithNext().map { (a, b) -> (b.elapsedNanos - a.elapsedNanos) / 1_000_000.0 }
        val durationMs = (list.last().elapsedNanos - list.first().elapsedNanos) / 1_000_000L
        // spanM is the largest distance between any two fixes, which is up to 7,140 pairs at 120
        // entries. With a single fix, span, travel and step are 0 and the interval fields are
        // null. A mean interval of 200 ms gives 5 Hz.
        return Summary(
            count = list.size,
            durationMs = durationMs,
            spanM = list.indices.maxOf { i -> (0 until i).maxOfOrNull { j -> distanceM(list[i].fix, list[j].fix) } ?: 0.0 },
            travelM = segments.sum(),
            netM = distanceM(list.first().fix, list.last().fix),
            maxStepM = segments.maxOrNull() ?: 0.0,
            minAccuracyM = list.minOf { it.fix.accuracyM },
            maxAccuracyM = list.maxOf { it.fix.accuracyM },
            frequencyHz = intervals.takeIf { it.isNotEmpty() }?.average()?.let { 1_000.0 / it },
            intervalMeanMs = intervals.takeIf { it.isNotEmpty() }?.average(),
            intervalMinMs = intervals.minOrNull(),
            intervalMaxMs = intervals.maxOrNull(),
        )
    }

    data class Summary(
        val count: Int,
        val durationMs: Long,
        val spanM: Double,
        val travelM: Double,
        val netM: Double,
        val maxStepM: Double,
        val minAccuracyM: Double,
        val maxAccuracyM: Double,
        val frequencyHz: Double?,
        val intervalMeanMs: Double?,
        val intervalMinMs: Double?,
        val intervalMaxMs: Double?,
    )
}
