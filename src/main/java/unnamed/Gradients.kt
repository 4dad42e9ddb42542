/*
 * Describes linear-gradient directions and colour stops. ColorStops.resolve turns pixel positions
 * into fractions of the gradient length and fills in the missing ones.
 */
package unnamed

sealed interface GradientDirection

class AngleDirection(@JvmField val degrees: Double) : GradientDirection

class EdgeDirection(@JvmField val edge: GradientCorner) : GradientDirection

/** In createGradient's ordinal order, 0 to 3. */
enum class GradientCorner {
    TO_TOP_RIGHT,
    TO_BOTTOM_RIGHT,
    TO_TOP_LEFT,
    TO_BOTTOM_LEFT
}

/** [position] is in pixels along the gradient line, null where not given. */
class ColorStop(@JvmField val color: Int?, @JvmField val position: Float?)

object ColorStops {
    /**
     * Positions as fractions of [length]. A missing first position is 0, a missing last 1, and
     * missing ones between are spread evenly between their nearest given neighbours.
     */
    @JvmStatic
    fun resolve(stops: List<ColorStop>, length: Float): List<ColorStop> {
        // Each given pixel position becomes a fraction by dividing it by length, and missing
        // positions stay null for now.
        val positions = stops.map { stop -> stop.position?.let { it / length } }.toMutableList()
        if (positions.isNotEmpty()) {
            // For a single stop, both lines write the same slot. The first sets it to 0, and the
            // second keeps that 0 because it is no longer null.
            positions[0] = positions[0] ?: 0.0f
            positions[positions.size - 1] = positions.last() ?: 1.0f
        }
        var given = 0
        // given always indexes a non-null position, because slot 0 is filled above and given only
        // moves to indices that were non-null.
        for (i in 1 until positions.size) {
            val end = positions[i] ?: continue
            val start = positions[given]!!
            for (j in given + 1 until i) {
                // For example, stops null, null, 50, null over length 100 become 0, null, 0.5, 1.
                // When i is 2, slot 1 gets 0 + 0.5 × 1/2 = 0.25.
                positions[j] = start + (end - start) * (j - given) / (i - given)
            }
            given = i
        }
        return stops.mapIndexed { i, stop -> ColorStop(stop.color, positions[i]) }
    }
}
