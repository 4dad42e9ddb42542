/*
 * Checks the LinearGradient that TaggedHolder.createGradient builds from a direction and a list of
 * stops. The tests read the shader's private endpoint and position fields by reflection and
 * compare them with tolerances.
 */
package unnamed

import android.graphics.Color
import android.graphics.LinearGradient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GradientsTest {
    private fun stops(vararg positions: Float?) =
        positions.mapTo(ArrayList()) { ColorStop(Color.RED, it) }

    /**
     * The field is made accessible before it is read, because LinearGradient's endpoint and
     * position fields are private.
     */
    private fun field(shader: Any?, name: String): Any? =
        LinearGradient::class.java.getDeclaredField(name).apply { isAccessible = true }.get(shader)

    private fun assertGradient(shader: Any?, points: FloatArray, positions: FloatArray) {
        val read = listOf("mX0", "mY0", "mX1", "mY1").map { field(shader, it) as Float }
        assertArrayEquals(points, read.toFloatArray(), 0.01f)
        assertArrayEquals(positions, field(shader, "mPositions") as FloatArray, 0.001f)
    }

    @Test
    fun createGradientForAngleCornerAndNoDirection() {
        val angle = TaggedHolder(AngleDirection(45.0), 0, stops(null, null, null))
        // On a 100 × 100 box, 45 degrees runs from (0, 100) to (100, 0). Three unspecified stops
        // spread to 0, 0.5 and 1.
        assertGradient(angle.createGradient(100f, 100f), floatArrayOf(0f, 100f, 100f, 0f), floatArrayOf(0f, 0.5f, 1f))
        val corner = TaggedHolder(EdgeDirection(GradientCorner.TO_BOTTOM_RIGHT), 0, stops(null, null))
        // TO_BOTTOM_RIGHT runs from the top-left corner to the bottom-right one.
        assertGradient(corner.createGradient(100f, 100f), floatArrayOf(0f, 0f, 100f, 100f), floatArrayOf(0f, 1f))
        // A null direction produces no shader.
        assertNull(TaggedHolder(null, 0, stops(null)).createGradient(100f, 100f))
    }

    @Test
    fun missingStopsSpreadBetweenGivenNeighbours() {
        val holder = TaggedHolder(AngleDirection(90.0), 0, stops(null, null, 50f, null))
        // 90 degrees runs from left to right along y = 0. Stop 50 of 100 becomes 0.5, and the gap
        // before it is filled with 0.25.
        assertGradient(holder.createGradient(100f, 100f), floatArrayOf(0f, 0f, 100f, 0f), floatArrayOf(0f, 0.25f, 0.5f, 1f))
    }
}
