/*
 * Checks TaggedHolder.writeTo over an ExtendableMessage's extensions. Fields are written in
 * field-number order, repeated groups are written element by element, and a second call resumes
 * with the fields at or above the previous limit.
 */
package unnamed

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WireTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun writeToWritesExtensionsBelowFieldNumberAndResumes() {
        val message = ExtendableMessage()
        val group = WireMessage { out ->
            out.writeTag(1, 0)
            FieldSet.writeElement(out, WireType.VARINT, 7)
        }
        // The fields are inserted out of order, and the TreeMap's number ordering sorts them as 1,
        // 3, 10.
        message.extensions.fields[FieldDescriptor(10, WireType.LENGTH_DELIMITED, false)] = "hi"
        message.extensions.fields[FieldDescriptor(1, WireType.VARINT, false)] = 150
        message.extensions.fields[FieldDescriptor(3, WireType.GROUP, true)] = listOf(group, group)
        val holder = TaggedHolder(message)
        val out = ByteArrayOutputStream()
        // Only fields below 5 are written. Each repeated group element appears between its own
        // start and end tags.
        holder.writeTo(5, CodedSink(out))
        assertArrayEquals(bytes(0x08, 0x96, 0x01, 0x1B, 0x08, 0x07, 0x1C, 0x1B, 0x08, 0x07, 0x1C), out.toByteArray())
        out.reset()
        // The second call writes only field 10, resuming after the fields the first call wrote.
        holder.writeTo(20, CodedSink(out))
        assertArrayEquals(bytes(0x52, 0x02, 'h'.code, 'i'.code), out.toByteArray())
    }
}
