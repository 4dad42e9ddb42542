/*
 * Looks up raw entries by name, optionally falling back to shorter hyphen-separated names. find
 * returns the matching map entry itself, not just its value. EntryStore then wraps that entry into
 * a ResolvedEntry whose id is the key that matched, not the name that was asked for.
 */
package unnamed

data class EntryId(@JvmField val name: String)

/** Raw entries by name. */
class EntryIndex(@JvmField val entries: Map<String, Any?>)

class EntryMatch(@JvmField val raw: Map.Entry<String, Any?>)

object LookupModes {
    const val fallback = 1
}

object EntryLookup {
    /**
     * The entry named id.name. With [LookupModes.fallback] and no such entry, the names made by
     * dropping the last "-" part in turn are tried ("en-US-x", then "en-US", then "en").
     */
    @JvmStatic
    fun find(index: EntryIndex, id: EntryId, mode: Int): EntryMatch? {
        var name = id.name
        while (true) {
            // This is a linear scan over the entries rather than a keyed lookup, so the whole
            // Map.Entry, key included, is available to EntryMatch.
            val raw = index.entries.entries.firstOrNull { it.key == name }
            if (raw != null) {
                return EntryMatch(raw)
            }
            val cut = name.lastIndexOf('-')
            // For "de-DE" with no match, the loop tries "de". When that fails, no '-' is left, so
            // the result is null. Outside fallback mode, the first miss returns null.
            if (mode != LookupModes.fallback || cut < 0) {
                return null
            }
            name = name.substring(0, cut)
        }
    }
}

object EntryIds {
    @JvmStatic
    fun of(raw: Map.Entry<String, Any?>): EntryId = EntryId(raw.key)
}

class StoreConfig(@JvmField val limits: Int?)

class EntryStore(private val config: StoreConfig) {
    fun config(): StoreConfig = config

    /**
     * The id comes from the matched key, so a fallback lookup of "en-US" yields id "en".
     */
    fun wrap(match: EntryMatch): ResolvedEntry<Any?> = ResolvedEntry(EntryIds.of(match.raw), match.raw.value)
}

class ResolvedEntry<T>(@JvmField val id: EntryId, @JvmField val value: T)
