/*
 * Caches closeable values by key and counts how many client references each entry has handed out.
 * Every reference handed out by get or transform is a client, and closing it runs
 * TaggedHolder.release for its entry. Entries that no client holds sit in exclusiveEntries in
 * insertion order. transform, trim and evict run in that order: trim picks eviction victims under
 * the cache lock, and evict closes their values after the lock is released. An entry that is
 * replaced or trimmed becomes orphan, and its value is closed once its client count is zero.
 */
package unnamed

import java.io.Closeable

data class EntryKey(@JvmField val name: String)

/** A reference whose first [close] hands [value] to [releaser]; later closes do nothing. */
class CloseableRef(@JvmField val value: Any?, private val releaser: ReleaseCallback) : Closeable {
    /**
     * Makes close idempotent: only the first call reaches the releaser, so a value is never
     * released twice through one reference.
     */
    private var closed = false

    override fun close() {
        if (closed) {
            return
        }
        closed = true
        releaser.release(value)
    }

    companion object {
        @JvmStatic
        fun closeSafely(reference: CloseableRef?) {
            // A null reference is skipped, so callers can pass takeReference's null result
            // straight in.
            reference?.close()
        }
    }
}

/**
 * clientCount rises in clientReference for each handed-out reference. orphan marks an entry that
 * is no longer reachable through cachedEntries, either because a newer entry replaced it or
 * because trim removed it.
 */
class CacheEntry(
    @JvmField val key: Any?,
    @JvmField val value: CloseableRef,
    @JvmField val observer: EntryObserver?
) {
    @JvmField
    var clientCount = 0
    @JvmField
    var orphan = false
}

class EntryObserver(@JvmField val tracker: ReleaseTracker)

/** Records the keys whose entry went back to the exclusive set. */
class ReleaseTracker {
    @JvmField
    val releasedKeys = LinkedHashSet<EntryKey>()
}

/**
 * The LinkedHashMap keeps insertion order, so trim's values.first() is the oldest exclusive entry
 * still present.
 */
class EntryMap : LinkedHashMap<Any?, CacheEntry>() {
    fun putEntry(key: Any?, entry: CacheEntry) {
        put(key, entry)
    }
}

fun interface EntryPredicate {
    fun test(key: Any?): Boolean
}

typealias EntryFilter = EntryPredicate

class CacheTracker(@JvmField val mode: Int, @JvmField val listener: Any?)

/**
 * Caches references by key and counts the clients of each entry. Entries that no client holds
 * are the exclusive ones; past [maxEntries] the oldest of them are evicted and their values closed.
 */
class CountingCache(@JvmField val maxEntries: Int, @JvmField val observer: EntryObserver?) : EntryCache {
    @JvmField
    val cachedEntries = EntryMap()
    @JvmField
    val exclusiveEntries = EntryMap()
    private val trimmed = ArrayList<CacheEntry>()

    @Synchronized
    override fun get(key: Any?): CloseableRef? {
        // A missing key returns null and leaves exclusiveEntries untouched.
        val entry = cachedEntries[key] ?: return null
        // An entry handed to a client stops being exclusive, so trim cannot evict it while it is
        // held.
        exclusiveEntries.remove(key)
        return clientReference(entry)
    }

    /** Caches [reference] under [key]; an older entry of that key turns orphan. */
    override fun transform(key: Any?, reference: CloseableRef?): CloseableRef? {
        val old: CloseableRef?
        val client = synchronized(this) {
            // A null reference fails here with a NullPointerException before any map is changed.
            val entry = CacheEntry(key, reference!!, observer)
            exclusiveEntries.remove(key)
            val previous = cachedEntries.put(key, entry)
            // The old entry stays alive for its existing clients. Its value is closed now only
            // when no client holds it; otherwise the last client's release closes it.
            previous?.orphan = true
            old = previous?.let { takeReference(it) }
            clientReference(entry)
        }
        // The old value is released after the synchronized block, so the releaser callback never
        // runs while the cache lock is held.
        CloseableRef.closeSafely(old)
        // trim must run before evict, because evict only closes what trim has queued.
        trim()
        evict()
        return client
    }

    @Synchronized
    override fun countOf(filter: EntryFilter): Int = cachedEntries.keys.count { filter.test(it) }

    @Synchronized
    override fun matches(predicate: EntryPredicate): Boolean = cachedEntries.keys.any { predicate.test(it) }

    /** Closing the returned reference runs TaggedHolder.release for [entry]. */
    private fun clientReference(entry: CacheEntry): CloseableRef {
        // Callers always hold the cache lock here, since get is synchronized and transform calls
        // this inside its lock, so the count cannot race.
        entry.clientCount++
        return CloseableRef(entry.value.value, TaggedHolder(this, entry))
    }

    /** The entry's value when it is orphan and no client holds it, else null. */
    @Synchronized
    fun takeReference(entry: CacheEntry): CloseableRef? =
        if (entry.orphan && entry.clientCount == 0) entry.value else null

    /** Takes the oldest exclusive entries out while more than [maxEntries] are cached. */
    @Synchronized
    fun trim() {
        // The loop stops when no exclusive entry is left, so entries held by clients can keep the
        // cache above maxEntries. For example, with maxEntries 1, an exclusive a and a new b, the
        // size is 2, so a is removed, marked orphan and queued.
        while (cachedEntries.size > maxEntries && exclusiveEntries.isNotEmpty()) {
            val entry = exclusiveEntries.values.first()
            exclusiveEntries.remove(entry.key)
            cachedEntries.remove(entry.key)
            entry.orphan = true
            trimmed.add(entry)
        }
    }

    /** Closes, outside the cache's lock, the values of the entries that [trim] took out. */
    fun evict() {
        val entries = synchronized(this) {
            // The queue is copied and cleared under the lock, so each trimmed entry is handed to
            // exactly one evict call.
            ArrayList(trimmed).also { trimmed.clear() }
        }
        for (entry in entries) {
            // takeReference closes the value only if the entry is orphan with no clients, which
            // holds for entries trim took from the exclusive set.
            CloseableRef.closeSafely(takeReference(entry))
        }
    }
}
