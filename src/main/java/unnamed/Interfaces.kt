/*
 * Declares the callback and factory interfaces that the cache, flow, parser, gradient and mapper
 * code plug into.
 */
package unnamed

import android.graphics.Shader
import android.net.Uri

/** Makes parsers; [bind] ties one to a playlist spec and its state. */
interface ParserFactory {
    /**
     * The registry may be null. The spec and registry are passed through unchanged.
     */
    fun bind(spec: PlaylistSpec, registry: PlaylistState?): UriParser

    fun duplicate(): UriParser
}

fun interface UriParser {
    /**
     * Parse failures surface as ParseFailure, which is an IOException.
     */
    @Throws(ParseFailure::class)
    fun resolve(uri: Uri, input: ParseInput): Any?
}

/** A source of values: collecting it hands each value to the emitter. */
fun interface ValueSource {
    /**
     * Collection suspends, and an exception thrown by the emitter propagates out through this
     * call.
     */
    suspend fun invokeSuspend(emitter: ValueEmitter)
}

/** A cache of closeable references; each reference handed out is a client and must be closed. */
interface EntryCache {
    /**
     * A non-null result is a client reference and must be closed exactly once.
     */
    fun get(key: Any?): CloseableRef?

    fun transform(key: Any?, reference: CloseableRef?): CloseableRef?

    fun countOf(filter: EntryFilter): Int

    fun matches(predicate: EntryPredicate): Boolean
}

fun interface EntryResolver {
    fun resolveEntry(id: EntryId): ResolvedEntry<*>?
}

fun interface ShaderFactory {
    fun createGradient(width: Float, height: Float): Shader?
}

fun interface ReleaseCallback {
    fun release(value: Any?)
}

fun interface ValueMapper {
    fun mapValue(value: Any?): Any?
}
