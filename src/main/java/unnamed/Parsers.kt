/*
 * Declares the opaque spec and state types and the result type that parsers pass through.
 */
package unnamed

import java.io.IOException

/** Passed through to the wrapped factory. */
interface PlaylistSpec

/** Passed through to the wrapped factory. */
interface PlaylistState

typealias ParseInput = java.io.InputStream

/**
 * Being an IOException, this can be thrown through UriParser.resolve's declared IOException path.
 */
class ParseFailure(message: String?) : IOException(message)

/** A parsed result that can keep only some of its stream keys. */
interface FilterableResult {
    fun copyWith(keys: List<*>): FilterableResult
}
