/*
 * Checks the holder helpers: Matcher groups exposed as a list, a mapper set after the holder was
 * built, a named holder and its provider check, and messages delivered to a MessageTarget through
 * a Handler on the main looper.
 */
package unnamed

import android.os.Looper
import android.os.Message
import java.util.regex.Pattern
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HoldersTest {
    @Test
    fun itemsAreGroupValuesWithEmptyForSkippedGroup() {
        val matcher = Pattern.compile("(a)(b)?(c)").matcher("ac")
        matcher.matches()
        val holder = TaggedHolder(matcher, "")
        // Group 2, (b)?, did not take part in matching "ac", so it appears as "".
        assertEquals(listOf("ac", "a", "", "c"), holder.getItems())
        // getItems returns the same list instance each time rather than a new one per call.
        assertSame(holder.getItems(), holder.getItems())
    }

    @Test
    fun mapperSetLaterMapsTheValue() {
        val mappers = MapperHolder()
        val holder = TaggedHolder(mappers, 0, null)
        mappers.mapper = ValueMapper { "$it!" }
        // The holder reads the mapper when mapValue is called, so one set after construction is
        // used.
        assertEquals("a!", holder.mapValue("a"))
    }

    @Test
    fun namedHolderGivesItsNameAndRejectsNullProvider() {
        assertEquals("main", TaggedHolder("main", 20).toString())
        NamedProviders.providers.add(null)
        try {
            // A null entry in the global provider list makes building a named holder throw.
            assertThrows(NullPointerException::class.java) { TaggedHolder("main", 20) }
        } finally {
            // The list is global, so it is cleared to keep other tests unaffected.
            NamedProviders.providers.clear()
        }
    }

    @Test
    fun handlerHolderDeliversMessagesToTarget() {
        val received = ArrayList<Int>()
        val holder = TaggedHolder(MessageTarget { received.add(it.what) }, Looper.getMainLooper())
        val handler = holder.primary as android.os.Handler
        handler.sendMessage(Message.obtain(handler, 1))
        handler.sendMessage(Message.obtain(handler, 2))
        // Robolectric's looper runs only when idled, so both messages are delivered at this point,
        // in the order they were sent.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1, 2), received)
    }
}
