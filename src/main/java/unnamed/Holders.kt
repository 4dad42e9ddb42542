/*
 * Holds small data types and callbacks used with TaggedHolder. HolderList and HandlerCallback read
 * the holder's primary or secondary slot and cast it to a Matcher or a MessageTarget. MapperHolder
 * and NamedProviders are shared mutable slots that are read after they are set.
 */
package unnamed

import android.os.Handler
import android.os.Message
import java.util.regex.Matcher

data class DataBundle(@JvmField val values: Map<Any?, Any?>) {
    companion object {
        @JvmField
        val EMPTY = DataBundle(emptyMap())
    }
}

data class NamedSpec(@JvmField val name: String?, @JvmField val attributes: Map<*, *>)

/** The group values of the holder's Matcher; "" for a group that took no part in the match. */
class HolderList(private val holder: TaggedHolder) : AbstractList<String>() {
    /**
     * The size is groupCount() + 1 because group 0, the whole match, is included.
     */
    override val size: Int
        get() = (holder.primary as Matcher).groupCount() + 1

    /**
     * A group that took no part in the match yields "" rather than null. For (a)(b)? matched
     * against "ac", group 2 is "".
     */
    override fun get(index: Int): String = (holder.primary as Matcher).group(index) ?: ""
}

/** Holds a mapper that may be set after the holder that reads it was built. */
class MapperHolder {
    @JvmField
    var mapper: ValueMapper? = null
}

object NamedProviders {
    /**
     * The list is global and mutable, so whatever one caller adds is seen by every later reader
     * until it is cleared.
     */
    @JvmField
    val providers = ArrayList<Any?>()

    @JvmStatic
    fun all(): Iterable<*> = providers
}

fun interface MessageTarget {
    fun handleMessage(message: Message)
}

/** Hands each message to the holder's MessageTarget; [kind] is kept as a tag. */
class HandlerCallback(@JvmField val kind: Int, private val holder: TaggedHolder) : Handler.Callback {
    /**
     * Returning true tells Handler the message is handled, so Handler's own handleMessage is not
     * called.
     */
    override fun handleMessage(msg: Message): Boolean {
        (holder.secondary as MessageTarget).handleMessage(msg)
        return true
    }
}
