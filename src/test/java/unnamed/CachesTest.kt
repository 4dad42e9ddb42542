/*
 * Exercises CountingCache with a limit of one entry. The tests cover a release returning an entry
 * to the exclusive set, eviction of the oldest exclusive entry when a second key arrives, closing
 * a replaced value only after its last client closes, and TaggedHolder's cache wrapper forwarding
 * to the cache.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CachesTest {
    private val closed = ArrayList<Any?>()
    private val tracker = ReleaseTracker()
    /**
     * With a limit of 1, caching a second key immediately pushes an exclusive first entry out.
     */
    private val cache = CountingCache(1, EntryObserver(tracker))
    private val a = EntryKey("a")
    private val b = EntryKey("b")

    private fun value(name: String) = CloseableRef(name) { closed.add(it) }

    @Test
    fun releaseReturnsEntryAndEvictsOldestOverMax() {
        val client = cache.transform(a, value("A"))!!
        assertTrue(cache.exclusiveEntries.isEmpty())
        // Closing the only client makes a exclusive and records it in the observer's tracker.
        client.close()
        assertEquals(setOf(a), cache.exclusiveEntries.keys)
        assertEquals(setOf(a), tracker.releasedKeys)
        // Caching b brings the size to 2, so trim removes exclusive a and evict closes "A".
        cache.transform(b, value("B"))
        assertEquals(setOf(b), cache.cachedEntries.keys)
        assertEquals(listOf("A"), closed)
    }

    @Test
    fun replacedEntryIsClosedOnceItsLastClientReleases() {
        val client = cache.transform(a, value("A1"))!!
        cache.transform(a, value("A2"))
        assertTrue(closed.isEmpty())
        // The second close is a no-op, so "A1" is closed exactly once. The orphaned key is not
        // recorded as released.
        client.close()
        client.close()
        assertEquals(listOf("A1"), closed)
        assertFalse(tracker.releasedKeys.contains(a))
    }

    @Test
    fun releaseAtCountZeroThrows() {
        val entry = CacheEntry(a, value("A"), null)
        // Releasing an entry whose client count is already 0 throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { TaggedHolder(cache, entry).release(null) }
    }

    @Test
    fun instrumentedCacheReachesCountingCache() {
        // The tracker's mode is 0 with a non-null listener. The silent holder below, with mode 1
        // and a null listener, throws a NullPointerException on get.
        val holder = TaggedHolder(cache, 0, CacheTracker(0, Any()))
        holder.transform(a, value("A"))!!.close()
        // get through the wrapper hands out a new client, so a leaves the exclusive set again.
        assertEquals("A", holder.get(a)!!.value)
        assertTrue(cache.exclusiveEntries.isEmpty())
        assertNull(holder.get(b))
        assertEquals(1, holder.countOf { it == a })
        assertTrue(holder.matches { it == a })
        assertFalse(holder.matches { it == b })
        val silent = TaggedHolder(cache, 0, CacheTracker(1, null))
        assertThrows(NullPointerException::class.java) { silent.get(a) }
    }
}
