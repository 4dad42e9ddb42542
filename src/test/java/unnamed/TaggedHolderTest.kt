/*
 * Checks TaggedHolder's varied modes, each selected by a constructor number or argument type: a
 * frozen-map snapshot, clearing a SparseIntArray, an annotation spec builder, reading ABI info
 * from a stream, countWraps, and applyConfig with filterByKeys.
 */
package unnamed

import android.util.SparseIntArray
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.util.concurrent.Callable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaggedHolderTest {
    @Test
    fun frozenMapIgnoresLaterPutsAndRefusesWrites() {
        val holder = TaggedHolder(23)
        val primary = holder.primary as HashMap<Any?, Any?>
        primary["a"] = 1
        // Once taken, the snapshot holds only "a". Later calls return that same content even after
        // "b" is put into the primary map.
        val frozen = holder.getUnmodifiableMap()
        primary["b"] = 2
        assertEquals(mapOf("a" to 1), holder.getUnmodifiableMap())
        // The snapshot refuses writes with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException::class.java) { (frozen as MutableMap<Any?, Any?>)["c"] = 3 }
    }

    @Test
    fun clear2EmptiesSparseArray() {
        val holder = TaggedHolder(13)
        (holder.primary as SparseIntArray).put(4, 5)
        holder.clear2()
        assertEquals(0, (holder.primary as SparseIntArray).size())
    }

    @Test
    fun annotationSpecBuilderKeepsSecondOfATypeAndResets() {
        val first = Runnable::class.java.getAnnotation(FunctionalInterface::class.java)
        val second = Callable::class.java.getAnnotation(FunctionalInterface::class.java)
        val holder = TaggedHolder("spec", 0)
        holder.putAnnotation(first as java.lang.annotation.Annotation)
        holder.putAnnotation(second as java.lang.annotation.Annotation)
        // Two annotations of the same type keep only the second. build copies the map, so the
        // annotation put afterwards does not change spec.
        val spec = holder.build()
        holder.putAnnotation(Thread::class.java.getMethod("stop").annotations[0] as java.lang.annotation.Annotation)
        assertEquals("spec", spec.name)
        assertEquals(1, spec.attributes.size)
        assertSame(second, spec.attributes[FunctionalInterface::class.java])
        holder.reset()
        // reset clears the builder, so a fresh build has a null name and no attributes.
        assertEquals(NamedSpec(null, emptyMap<Any?, Any?>()), holder.build())
    }

    @Test
    fun readAbiInfoReadsArchAndLibraries() {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            // The stream is laid out as one arch byte, a short count, and then each name as a
            // short length followed by its bytes.
            writeByte(3)
            writeShort(2)
            for (name in listOf("liba.so", "libb.so")) {
                writeShort(name.length)
                writeBytes(name)
            }
        }
        val holder = TaggedHolder.readAbiInfo(ByteArrayInputStream(bytes.toByteArray()))!!
        assertEquals("x86_64", holder.primary)
        assertEquals(listOf("liba.so", "libb.so"), holder.secondary)
        // An unknown arch byte yields null rather than throwing.
        assertNull(TaggedHolder.readAbiInfo(ByteArrayInputStream(byteArrayOf(9, 0, 0))))
        assertThrows(EOFException::class.java) {
            // A name whose declared length runs past the end of the stream throws EOFException.
            TaggedHolder.readAbiInfo(ByteArrayInputStream(byteArrayOf(1, 0, 1, 0, 5, 'a'.code.toByte())))
        }
    }

    @Test
    fun countWrapsDividesAndAddsOneForZeroSize() {
        assertEquals(2, TaggedHolder.countWraps(5, 2))
        // The two cases show division of the first argument by the second, and a size of 0 taking
        // the separate path that yields 4.
        assertEquals(4, TaggedHolder.countWraps(3, 0))
    }

    @Test
    fun applyConfigChecksWatchedKeys() {
        val holder = TaggedHolder(0)
        (holder.primary as HashMap<Any?, Any?>)[null] = listOf("theme")
        val config = DataBundle(mapOf("lang" to "en"))
        TaggedHolder.applyConfig(holder, config)
        assertSame(config, holder.secondary)
        assertThrows(NullPointerException::class.java) {
            TaggedHolder.applyConfig(holder, DataBundle(mapOf("theme" to "dark")))
        }
        (holder.primary as HashMap<Any?, Any?>)["other"] = listOf("lang")
        TaggedHolder.applyConfig(holder, DataBundle(mapOf("lang" to "fr")))
        assertSame(config, holder.secondary)
        assertEquals(
            DataBundle(mapOf("a" to 1)),
            TaggedHolder.filterByKeys(DataBundle(mapOf("a" to 1, "b" to 2)), listOf("a", "z"))
        )
    }
}
