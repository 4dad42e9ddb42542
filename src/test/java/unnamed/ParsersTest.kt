/*
 * Checks TaggedHolder as a parser factory wrapper. A parser bound with a key list returns a copy
 * of the parsed result that keeps only those keys, and one built with null keys returns the parsed
 * result unchanged.
 */
package unnamed

import android.net.Uri
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParsersTest {
    private class Result(val keys: List<*>) : FilterableResult {
        override fun copyWith(keys: List<*>) = Result(keys)
    }

    private val parsed = Result(listOf("audio", "video"))
    private val factory = object : ParserFactory {
        override fun bind(spec: PlaylistSpec, registry: PlaylistState?) = UriParser { _, _ -> parsed }

        override fun duplicate() = UriParser { _, _ -> parsed }
    }

    /**
     * The URI and the empty input are passed through untouched; the test parsers ignore both.
     */
    private fun parse(parser: UriParser) = parser.resolve(Uri.parse("http://localhost/a.m3u8"), ByteArrayInputStream(ByteArray(0)))

    @Test
    fun boundParserCopiesResultWithKeysOrPassesItOn() {
        // With keys ["audio"], the bound parser's result is a Result copy limited to that key.
        val filtered = parse(TaggedHolder(factory, 3, listOf("audio")).bind(object : PlaylistSpec {}, null))
        assertEquals(listOf("audio"), (filtered as Result).keys)
        // With null keys, duplicate returns the parsed object itself.
        assertSame(parsed, parse(TaggedHolder(factory, 3, null).duplicate()))
    }
}
