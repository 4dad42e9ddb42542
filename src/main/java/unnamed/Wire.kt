/*
 * Encodes protobuf wire-format values. CodedSink writes tags, base-128 varints and little-endian
 * fixed values to a stream. FieldSet.writeElement picks the encoding for a field's WireType, and
 * FieldSet keeps extension fields ordered by field number so they are written in ascending order.
 */
package unnamed

import java.io.OutputStream
import java.util.TreeMap

enum class WireType(@JvmField val wireType: Int) {
    VARINT(0),
    FIXED64(1),
    LENGTH_DELIMITED(2),
    GROUP(3),
    FIXED32(5)
}

class FieldDescriptor(
    @JvmField val number: Int,
    @JvmField val type: WireType,
    @JvmField val repeated: Boolean
)

/** Field values ordered by field number. */
class FieldSet {
    @JvmField
    val fields = TreeMap<FieldDescriptor, Any?>(compareBy { it.number })

    companion object {
        /** Writes one value in protobuf's encoding for [type], without its tag. */
        @JvmStatic
        fun writeElement(out: CodedSink, type: WireType, value: Any?) {
            when (type) {
                // toLong sign-extends, so a negative int is written as a 64-bit varint, which
                // takes 10 bytes.
                WireType.VARINT -> out.writeVarint((value as Number).toLong())
                WireType.FIXED32 -> out.writeFixed32(
                    if (value is Float) java.lang.Float.floatToRawIntBits(value) else (value as Number).toInt()
                )
                WireType.FIXED64 -> out.writeFixed64(
                    if (value is Double) java.lang.Double.doubleToRawLongBits(value) else (value as Number).toLong()
                )
                WireType.LENGTH_DELIMITED -> {
                    // A String is encoded as UTF-8; any other value must be a ByteArray or the
                    // cast throws. The length written is the byte count, not the character count.
                    val bytes = if (value is String) value.toByteArray(Charsets.UTF_8) else value as ByteArray
                    out.writeVarint(bytes.size.toLong())
                    out.writeBytes(bytes)
                }
                // Only the group body is written here; the caller writes the start-group and
                // end-group tags around it.
                WireType.GROUP -> (value as WireMessage).writeTo(out)
            }
        }
    }
}

class ExtendableMessage {
    @JvmField
    val extensions = FieldSet()
}

fun interface WireMessage {
    fun writeTo(out: CodedSink)
}

/** Writes protobuf's tags, varints and little-endian values to [out]. */
class CodedSink(private val out: OutputStream) {
    fun writeTag(fieldNumber: Int, wireType: Int) {
        // For example, field 2 with wire type 0 gives (2 shl 3) or 0 = 16, which fits in one
        // varint byte.
        writeVarint(((fieldNumber shl 3) or wireType).toLong())
    }

    fun writeVarint(value: Long) {
        var rest = value
        // For example, 300 writes 0xAC (the low 7 bits, 44, plus the 0x80 continuation bit) and
        // then 0x02. ushr keeps negative values from looping forever.
        while (rest and 0x7FL.inv() != 0L) {
            out.write(((rest and 0x7F) or 0x80).toInt())
            rest = rest ushr 7
        }
        out.write(rest.toInt())
    }

    fun writeFixed32(value: Int) {
        writeLittleEndian(value.toLong(), 4)
    }

    fun writeFixed64(value: Long) {
        writeLittleEndian(value, 8)
    }

    fun writeBytes(bytes: ByteArray) {
        out.write(bytes)
    }

    private fun writeLittleEndian(value: Long, byteCount: Int) {
        for (i in 0 until byteCount) {
            // For example, 0x01020304 written as fixed32 comes out as 04 03 02 01.
            out.write((value ushr (8 * i)).toInt() and 0xFF)
        }
    }
}
