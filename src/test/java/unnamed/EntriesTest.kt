/*
 * Checks entry resolution through TaggedHolder over an EntryIndex and EntryStore: exact matches, a
 * hyphen fallback from "en-US" to "en", and a miss for "de-DE".
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntriesTest {
    private val index = EntryIndex(mapOf("en" to "English", "fr-CA" to "Canadian French"))

    @Test
    fun resolveEntryFindsExactAndFallbackEntries() {
        val holder = TaggedHolder(index, 0, EntryStore(StoreConfig(10)))
        assertEquals("Canadian French", holder.resolveEntry(EntryId("fr-CA"))!!.value)
        val fallback = holder.resolveEntry(EntryId("en-US"))!!
        assertEquals(EntryId("en"), fallback.id)
        assertEquals("English", fallback.value)
        assertNull(holder.resolveEntry(EntryId("de-DE")))
        assertThrows(NullPointerException::class.java) {
            // A store whose config has null limits makes resolveEntry throw a
            // NullPointerException, even for a name that exists.
            TaggedHolder(index, 0, EntryStore(StoreConfig(null))).resolveEntry(EntryId("en"))
        }
    }
}
