/*
 * Packs many unrelated roles into one class: the integer kind, set by whichever constructor ran,
 * decides what the untyped slots primary and secondary hold, and each method casts the slots to
 * the types its role expects. A cast throws ClassCastException when a slot holds another type, so
 * each method must be called on a holder built by a matching constructor. The roles are
 * fragment-lifecycle forwarding to a parent manager, a reference-counted cache release, an
 * extension writer that advances through its fields, URI-parser wrappers that post-filter results,
 * flow interception, linear-gradient building and a reader for a native library list. Several
 * methods rewrite the slots in place, so a holder keeps state between calls, such as writeTo's
 * pending entry or getItems' cached list.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorSet
import android.graphics.LinearGradient
import android.graphics.Shader
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseIntArray
import android.view.View
import android.view.animation.Animation
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.annotation.Annotation
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.regex.Matcher
import kotlin.Pair
import kotlin.coroutines.coroutineContext
import kotlin.math.atan
import kotlin.math.sqrt
import kotlin.math.tan
import kotlinx.coroutines.ensureActive

/**
 * Multi-purpose holder; what [primary] and [secondary] hold depends on [kind].
 */
class TaggedHolder : ParserFactory, UriParser, ValueSource, EntryCache, EntryResolver,
    ShaderFactory, ReleaseCallback, ValueMapper {

    /**
     * Fixed at construction and never reassigned. toString and invokeSuspend branch on it, and the
     * other methods rely on the caller having built the right kind.
     */
    @JvmField
    val kind: Int
    /**
     * Untyped first slot, exposed as a plain Java field. reset, putAnnotation and the constructors
     * assign it.
     */
    @JvmField
    var primary: Any? = null
    /**
     * Untyped second slot. writeTo, getItems, getUnmodifiableMap, reset and applyConfig overwrite
     * it, so its content can change after construction.
     */
    @JvmField
    var secondary: Any? = null

    /**
     * Picks the initial slot contents from kind alone. Kind 13 gets two empty SparseIntArrays, 23
     * and 14 get a HashMap with no secondary, and every other value gets a HashMap paired with
     * DataBundle.EMPTY, the bundle that applyConfig later compares against and replaces.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            13 -> {
                this.primary = SparseIntArray()
                this.secondary = SparseIntArray()
            }
            23, 14 -> {
                this.primary = HashMap<Any?, Any?>()
                this.secondary = null
            }
            else -> {
                this.primary = HashMap<Any?, Any?>()
                this.secondary = DataBundle.EMPTY
            }
        }
    }

    /**
     * Stores both slots as given, with no checks. bind and duplicate use it with kind 3 to pair a
     * parser with its filter list.
     */
    constructor(
        primary: Any?,
        kind: Int,
        secondary: Any?
    ) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * Kind 9 keeps the manager whose parent receives forwarded lifecycle calls. It also creates a
     * CopyOnWriteArrayList, so the dispatch methods iterate a snapshot even if the list changes
     * meanwhile.
     */
    constructor(manager: HostManager) {
        this.kind = 9
        this.primary = manager
        this.secondary = CopyOnWriteArrayList<Any>()
    }

    /**
     * Kind 25, built by readAbiInfo, keeps the ABI name and a read-only view of libs. The view is
     * not a copy, so later changes to libs show through it.
     */
    constructor(abi: String, libs: ArrayList<String>) {
        this.kind = 25
        this.primary = abi
        this.secondary = Collections.unmodifiableList(libs)
    }

    /**
     * Kind 29 keeps the bytes as given in primary, and secondary keeps its null initializer.
     */
    constructor(
        soInfo: ByteArray
    ) {
        this.kind = 29
        this.primary = soInfo
    }

    /**
     * Kind 20 stores value in primary, where toString reads it, and an empty list in secondary.
     * Any other kind stores value in secondary with primary null, which is where build looks for
     * the name.
     */
    constructor(value: String, kind: Int) {
        this.kind = kind
        when (kind) {
            20 -> {
                this.primary = value
                this.secondary = ArrayList<Any?>(0)
                val providers: Iterable<*> = NamedProviders.all()
                for (provider in providers) {
                    provider!!
                }
            }
            else -> {
                this.primary = null
                this.secondary = value
            }
        }
    }

    /**
     * Kind 8 with a view Animation in primary and nothing in secondary.
     */
    constructor(animation: Animation) {
        this.kind = 8
        primary = animation
        secondary = null
    }

    /**
     * Also kind 8, but the Animator goes into secondary inside a fresh AnimatorSet that plays only
     * it, and primary stays null. The two forms can be told apart by which slot is set.
     */
    constructor(animator: Animator) {
        this.kind = 8
        secondary = AnimatorSet().apply {
            play(animator)
        }
        primary = null
    }

    /**
     * Kind 12 keeps the gradient stops as parallel arrays sized by colors. positions needs at
     * least as many entries, or the copy loop throws IndexOutOfBoundsException, and any extra
     * positions are dropped.
     */
    constructor(
        colors: ArrayList<Int>,
        positions: ArrayList<Float>
    ) {
        this.kind = 12
        val size = colors.size
        this.primary = IntArray(size)
        this.secondary = FloatArray(size)
        for (i in 0 until size) {
            (primary as IntArray)[i] = colors[i]
            (secondary as FloatArray)[i] = positions[i]
        }
    }

    /**
     * Two colors at positions 0 and 1, the start and end of the gradient.
     */
    constructor(
        colorStart: Int,
        colorEnd: Int
    ) {
        this.kind = 12
        primary = intArrayOf(colorStart, colorEnd)
        secondary = floatArrayOf(0.0f, 1.0f)
    }

    /**
     * Three colors at positions 0, 0.5 and 1, so the center color sits midway.
     */
    constructor(
        colorStart: Int,
        colorCenter: Int,
        colorEnd: Int
    ) {
        this.kind = 12
        primary = intArrayOf(colorStart, colorCenter, colorEnd)
        secondary = floatArrayOf(0.0f, 0.5f, 1.0f)
    }

    /**
     * Kind 24 binds one cache entry to its owning cache for release, with the entry in primary and
     * the cache in secondary.
     */
    constructor(
        cache: CountingCache,
        entry: CacheEntry
    ) {
        this.kind = 24
        secondary = cache
        primary = entry
    }

    /**
     * Kind 11 prepares writeTo: primary keeps the iterator over the extension fields and secondary
     * the first pending entry. With no extensions, secondary stays null and writeTo writes
     * nothing.
     */
    constructor(message: ExtendableMessage) {
        this.kind = 11
        val extensions = message.extensions
        val iterator = extensions.fields.entries.iterator()
        primary = iterator
        if (iterator.hasNext()) {
            secondary = iterator.next()
        }
    }

    /**
     * Kind 27 stores the matcher in primary, and secondary stays null.
     */
    constructor(matcher: Matcher, format: CharSequence) {
        this.kind = 27
        this.primary = matcher
    }

    /**
     * Both slots start null, whatever the kind.
     */
    constructor(kind: Int, isInitialized: Boolean) {
        this.kind = kind
        this.primary = null
        this.secondary = null
    }

    /**
     * Kind 28 builds a Handler on the given looper, so HandlerCallback handles its messages on
     * that looper's thread. The target is kept in secondary.
     */
    constructor(
        target: MessageTarget,
        looper: Looper
    ) {
        this.kind = 28
        this.secondary = target
        this.primary = Handler(looper, HandlerCallback(1, this))
    }

    /**
     * Forwards attach to the parent manager's lifecycle dispatcher when this manager has a parent.
     * The parent call always gets recursive true, whatever this call received, so the event keeps
     * moving up through each ancestor.
     */
    fun dispatchAttach(host: HostFragment, recursive: Boolean) {
        val parent = (primary as HostManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchAttach(host, true)
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Failures.raise()
        }
    }

    /**
     * Same upward forwarding as dispatchAttach, carrying the created view along with the fragment.
     */
    fun dispatchViewCreated(
        host: HostFragment,
        view: View,
        recursive: Boolean
    ) {
        val parent = (primary as HostManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchViewCreated(
                host,
                view,
                true
            )
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Failures.raise()
        }
    }

    /**
     * Forwards the create event to the parent's dispatcher in the same way, passing true.
     */
    fun dispatchCreate(host: HostFragment, recursive: Boolean) {
        val parent = (primary as HostManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchCreate(
                host,
                true
            )
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Failures.raise()
        }
    }

    /**
     * Creates a HolderList over this holder only while secondary is null and caches it there, so
     * later calls return the same list.
     */
    fun getItems(): List<*> {
        if (secondary == null) {
            secondary = HolderList(this)
        }
        return secondary as HolderList
    }

    /**
     * Synchronized so that concurrent first calls build a single snapshot. The first call copies
     * primary into an unmodifiable map and caches it, so later changes to primary are not seen. A
     * null primary throws NullPointerException.
     */
    @Synchronized
    fun getUnmodifiableMap() = if (secondary == null) {
        secondary =
            Collections.unmodifiableMap(HashMap<Any?, Any?>((primary as HashMap<Any?, Any?>?)!!))
        secondary as Map<Any?, Any?>
    } else secondary as Map<Any?, Any?>


    /**
     * Needs a kind 13 holder, whose primary is a SparseIntArray. secondary is left as it is.
     */
    fun clear2() {
        (primary as SparseIntArray).clear()
    }

    /**
     * Keys each annotation by its annotation type, so a second annotation of the same type
     * replaces the first. The map is created lazily if primary is null.
     */
    fun putAnnotation(annotation: Annotation) {
        if (primary == null) {
            primary = HashMap<Any?, Any?>()
        }
        (primary as HashMap<Any?, Any?>?)
            ?.put(
                annotation.annotationType(),
                annotation
            )
    }

    /**
     * Writes the pending extension fields whose number is below fieldNumber and stops at the first
     * that is not, leaving it in secondary for the next call. Calls must therefore come with
     * rising field numbers. Example: with pending numbers 2, 5 and 9, fieldNumber 6 writes 2 and 5
     * and leaves 9 pending, and a later call with 10 writes 9.
     */
    fun writeTo(fieldNumber: Int, out: CodedSink) {

        val iterator = primary as Iterator<Map.Entry<*, *>>
        var entry =
            secondary as Map.Entry<*, *>?
        while (entry != null && (entry.key as FieldDescriptor).number < fieldNumber) {
            val key = entry.key as FieldDescriptor
            val value = entry.value
            val fieldType = key.type
            val wireFieldNumber = key.number
            // A repeated field holds a List, and each element gets its own tag.
            if (key.repeated) {
                for (element in value as List<*>) {
                    // Groups are bracketed by wire types 3 and 4, the start-group and end-group
                    // markers, with the message's own fields written between them.
                    if (fieldType == WireType.GROUP) {
                        val message = element as WireMessage
                        out.writeTag(wireFieldNumber, 3)
                        message.writeTo(out)
                        out.writeTag(wireFieldNumber, 4)
                    } else {
                        out.writeTag(
                            wireFieldNumber,
                            fieldType.wireType
                        )
                        FieldSet.writeElement(out, fieldType, element)
                    }
                }
            } else if (fieldType == WireType.GROUP) {
                val message = value as WireMessage
                out.writeTag(wireFieldNumber, 3)
                message.writeTo(out)
                out.writeTag(wireFieldNumber, 4)
            } else {
                // Any other field gets a tag with its type's wire type, and then
                // FieldSet.writeElement encodes the value.
                out.writeTag(
                    wireFieldNumber,
                    fieldType.wireType
                )
                FieldSet.writeElement(
                    out,
                    fieldType,
                    value
                )
            }
            // Advances the shared iterator and saves the new pending entry, or null once the
            // iterator is exhausted. A null entry ends this loop and makes every later call write
            // nothing.
            if (iterator.hasNext()) {
                entry = iterator.next()
            } else {
                entry = null
            }
            secondary = entry
        }

    }

    /**
     * Binds the inner factory and wraps the result as a kind 3 holder with the same filter list.
     * The list object is shared, not copied.
     */
    override fun bind(spec: PlaylistSpec, registry: PlaylistState?): UriParser {
        return TaggedHolder(
            (primary as ParserFactory).bind(spec, registry),
            3,
            secondary as List<*>?
        )
    }

    /**
     * Kind 5 routes upstream failures to the error handler. Every other kind runs upstream through
     * an OwnedEmitter that can end collection early.
     */
    override suspend fun invokeSuspend(emitter: ValueEmitter) {
        when (kind) {
            // A non-null result from catchFrom is passed to the handler together with the emitter,
            // and null skips the handler.
            5 -> {
                val error = FlowCatching.catchFrom(primary as UpstreamFlow, emitter)
                if (error != null) {
                    (secondary as ErrorHandler).handle(emitter, error)
                }
            }
            else -> {
                val upstream = primary as UpstreamFlow
                // Wraps the downstream emitter together with the action, so this holder can
                // recognize its own abort.
                val owned = OwnedEmitter(secondary as EmitAction, 2, emitter)
                try {
                    upstream.invokeSuspend(owned)
                } catch (e: AbortFlow) {
                    // Only an abort raised by this exact OwnedEmitter, checked by identity, is
                    // swallowed. Aborts from other collectors propagate to the one that threw
                    // them.
                    if (e.owner !== owned) {
                        throw e
                    }
                    // After the abort is swallowed, ensureActive throws CancellationException if
                    // the coroutine was cancelled meanwhile, so cancellation is not lost.
                    coroutineContext.ensureActive()
                }
            }
        }
    }

    /**
     * Looks up the id in the index in fallback mode and wraps any match through the store. No
     * match gives null.
     */
    override fun resolveEntry(id: EntryId): ResolvedEntry<*>? {
        val index = primary as EntryIndex
        val store = secondary as EntryStore
        store.config().limits!!

        val match = EntryLookup.find(index, id, LookupModes.fallback) ?: return null

        EntryIds.of(match.raw).equals(id)

        return store.wrap(match)
    }

    /**
     * Duplicates the inner parser and pairs the copy with the same filter list as a new kind 3
     * holder.
     */
    override fun duplicate(): UriParser {
        return TaggedHolder(
            (primary as ParserFactory).duplicate(),
            3,
            secondary as List<*>?
        )
    }

    /**
     * Drops one client from the entry. check rejects a count already at 0. The entry goes
     * back to the exclusive entries only when it is not orphaned and no clients remain.
     */
    override fun release(value: Any?) {
        // Everything up to takeReference runs while holding the cache's monitor. The nested blocks
        // reenter the same lock, so the decrement, the return to exclusiveEntries and the
        // reference take happen as one step.
        val cache = secondary as CountingCache
        val entry = primary as CacheEntry
        var released = false
        val reference = synchronized(cache) {
            synchronized(cache) {
                val clientCount = entry.clientCount
                // check throws IllegalStateException before the decrement, so the count never goes
                // below zero.
                check(clientCount > 0)
                entry.clientCount--
            }
            synchronized(cache) {
                if (!entry.orphan && entry.clientCount == 0) {
                    cache.exclusiveEntries.putEntry(entry.key, entry)
                    released = true
                }
            }
            cache.takeReference(entry)
        }
        // The taken reference is closed after the cache lock is released.
        CloseableRef.closeSafely(reference)
        // The observer's tracker records the key only when the entry actually went back to the
        // exclusive entries, and it does so under the tracker's own lock.
        if (released) {
            val observer = entry.observer
            if (observer != null) {
                val key = entry.key as EntryKey
                val tracker = observer.tracker
                synchronized(tracker) {
                    tracker.releasedKeys.add(key)
                }
            }
        }
        // Trimming and eviction run on every release, whether or not the entry was returned.
        cache.trim()
        cache.evict()
    }

    /**
     * Delegates to the wrapped parser, then applies the filter list through copyWith when the list
     * has items. A null or empty list returns the inner result unchanged.
     */
    @Throws(ParseFailure::class)
    override fun resolve(uri: Uri, input: ParseInput): Any? {
        var result = (primary as UriParser?)!!.resolve(
            uri,
            input
        ) as FilterableResult?
        val request = secondary as List<*>?
        if (request != null && request.isNotEmpty()) {
            result = result!!.copyWith(request) as FilterableResult?
        }
        return result
    }

    /**
     * Forwards resume up to the parent's dispatcher, like the other dispatch methods.
     */
    fun dispatchResume(host: HostFragment, recursive: Boolean) {
        val parent = (primary as HostManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchResume(
                host,
                true
            )
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Failures.raise()
        }
    }

    /**
     * Forwards pre-attach to the parent's dispatcher, with true for recursive.
     */
    fun dispatchPreAttach(
        host: HostFragment,
        recursive: Boolean
    ) {
        val manager = primary as HostManager
        val parent = manager.parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchPreAttach(
                host,
                true
            )
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Failures.raise()
        }
    }

    /**
     * Builds a NamedSpec from the name in secondary and a frozen copy of the attributes in
     * primary, and a null map becomes the shared empty map. Later additions to primary, such as
     * those made by putAnnotation, do not change a spec that was already built.
     */
    fun build(): NamedSpec {
        val name =
            secondary as String?
        val attributes = primary as HashMap<Any?, Any?>?
        return NamedSpec(
            name,
            if (attributes == null) Collections.EMPTY_MAP else Collections.unmodifiableMap(
                HashMap<Any?, Any?>(
                    attributes
                )
            )
        )
    }

    /**
     * After this call, getItems builds a fresh list and putAnnotation builds a fresh map.
     */
    fun reset() {
        primary = null
        this.secondary = null
    }

    /**
     * Forwards start to the parent's dispatcher, again with true.
     */
    fun dispatchStart(host: HostFragment, recursive: Boolean) {
        val parent = (primary as HostManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchStart(
                host,
                true
            )
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Failures.raise()
        }
    }

    /**
     * Forwards stop upward in the same way.
     */
    fun dispatchStop(host: HostFragment, recursive: Boolean) {
        val parent = (primary as HostManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchStop(
                host,
                true
            )
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Failures.raise()
        }
    }

    /**
     * Forwards pause upward in the same way.
     */
    fun dispatchPause(
        host: HostFragment,
        recursive: Boolean
    ) {
        val parent = (primary as HostManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchPause(
                host,
                true
            )
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Failures.raise()
        }
    }

    /**
     * Delegates to the mapper held by primary. A null holder or a null mapper throws
     * NullPointerException.
     */
    override fun mapValue(value: Any?): Any? {
        return (primary as MapperHolder?)!!.mapper!!.mapValue(
            value
        )
    }

    /**
     * Kind 20 returns its stored string, and other kinds use the default class name and hash.
     */
    override fun toString(): String {
        return when (kind) {
            20 -> primary as String

            else -> super.toString()
        }
    }

    /**
     * Forwards destroy-view upward in the same way.
     */
    fun dispatchDestroyView(host: HostFragment, recursive: Boolean) {
        val parent = (primary as HostManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchDestroyView(
                host,
                true
            )
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Failures.raise()
        }
    }

    /**
     * Forwards destroy upward in the same way.
     */
    fun dispatchDestroy(host: HostFragment, recursive: Boolean) {
        val manager = primary as HostManager
        val parent = manager.parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchDestroy(
                host,
                true
            )
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Failures.raise()
        }
    }

    /**
     * Builds a linear gradient across a box whose half-extents are width / 2 horizontally and
     * height / 2 vertically. It works out an angle, picks two end points, and spreads the color
     * stops over the distance between them. It returns null through ShaderFailures.fail
     * when primary is neither an AngleDirection nor an EdgeDirection with ordinal 0 to 3.
     */
    override fun createGradient(width: Float, height: Float): Shader? {
        // The angle comes either straight from an AngleDirection or from an edge ordinal combined
        // with the box's aspect ratio.
        val direction = primary as GradientDirection?
        val angle: Double = when (direction) {
            is AngleDirection -> direction.degrees
            is EdgeDirection -> {
                // Example with width 100 and height 100: atan(1) is 45 degrees, so ordinals 0 to 3
                // give 45, 135, 315 and 225. With width 200 and height 100, ordinal 0 gives 90 -
                // 63.43 = 26.57.
                when (direction.edge.ordinal) {
                    0 -> 90.0 - Math.toDegrees(
                        atan(width.toDouble() / height.toDouble())
                    )

                    1 -> Math.toDegrees(
                        atan(width.toDouble() / height.toDouble())
                    ) + 90.0

                    2 -> Math.toDegrees(
                        atan(width.toDouble() / height.toDouble())
                    ) + 270.0

                    3 -> Math.toDegrees(
                        atan(height.toDouble() / width.toDouble())
                    ) + 180.0

                    else -> {
                        ShaderFailures.fail()
                        return null
                    }

                }
            }

            else -> {
                ShaderFailures.fail()
                return null
            }
        }
        // Kotlin's % keeps the sign of the dividend, so negative results are shifted up by 360.
        // For example, -90 becomes 270, and 450 becomes 90.
        var normalized = angle % 360.0
        if (normalized < 0.0) {
            normalized += 360.0
        }
        val pair: Pair<FloatArray, FloatArray>
        // The four axis angles are handled directly because tan(90 - angle) is infinite or zero
        // there, which would make slope or normalSlope unusable. 0 runs from bottom to top, 90
        // from left to right, 180 from top to bottom and 270 from right to left.
        if (normalized == 0.0) {
            pair = Pair(
                floatArrayOf(0.0f, height),
                floatArrayOf(
                    0.0f,
                    0.0f
                )
            )
        } else if (normalized == 90.0) {
            pair = Pair(
                floatArrayOf(0.0f, 0.0f),
                floatArrayOf(
                    width,
                    0.0f
                )
            )
        } else if (normalized == 180.0) {
            pair = Pair(
                floatArrayOf(0.0f, 0.0f),
                floatArrayOf(
                    0.0f,
                    height
                )
            )
        } else if (normalized == 270.0) {
            pair = Pair(
                floatArrayOf(width, 0.0f),
                floatArrayOf(
                    0.0f,
                    0.0f
                )
            )
        } else {
            // Worked example with normalized 45 and both sizes 100: slope 1, normalSlope -1,
            // corner (50, 50), intercept 100, offsetX 50, offsetY 50. That gives end points
            // (0, 100) and (100, 0).
            val slope = tan(
                Math.toRadians(90.0 - normalized)
            ).toFloat()
            // normalSlope is the slope of the line perpendicular to the gradient direction, the
            // line along which the color stays constant.
            val normalSlope = (-1.0f / slope)
            val halfHeight = height / 2.0f
            val halfWidth = width / 2.0f
            // Chooses, by quadrant, the corner where the gradient ends, in y-up coordinates
            // centered on the box.
            val corner = if (normalized < 90.0) {
                floatArrayOf(halfWidth, halfHeight)
            } else if (normalized < 180.0) {
                floatArrayOf(halfWidth, -halfHeight)
            } else if (normalized < 270.0) {
                floatArrayOf(-halfWidth, -halfHeight)
            } else {
                floatArrayOf(-halfWidth, halfHeight)
            }
            // intercept places the perpendicular line through that corner. offsetX and offsetY are
            // where that line meets the gradient line y = slope * x through the center.
            val intercept =
                corner[1] - (corner[0] * normalSlope)
            val offsetX = intercept / (slope - normalSlope)
            val offsetY =
                normalSlope * offsetX + (intercept)
            // The offsets are mirrored around the center. Their y is subtracted for the end point
            // because screen y grows downward, so each end point lies on a perpendicular through
            // one of two opposite corners.
            pair = Pair(
                floatArrayOf(
                    halfWidth - offsetX,
                    halfHeight + offsetY
                ),
                floatArrayOf(
                    offsetX + halfWidth,
                    halfHeight - offsetY
                )
            )
        }
        val first = (pair.first)
        val second = (pair.second)
        val dx = second[0] - first[0]
        val dy = second[1] - first[1]
        // The length of the gradient line in pixels, 141.42 in the 100 by 100 example, is what
        // ColorStops.resolve spreads the stops over.
        val length =
            sqrt((dy * dy + dx * dx).toDouble()).toFloat()
        val colorStops = (secondary as ArrayList<ColorStop>)
        val stops = ColorStops.resolve(colorStops, length)
        val colors = IntArray(stops.size)
        val positions = FloatArray(stops.size)
        for ((i, stop) in stops.withIndex()) {
            if (i < 0) {
                IndexFailures.overflow()
                throw NullPointerException()
            }
            val color = stop.color
            val position = stop.position
            // A stop missing its color or its position leaves its slot at the array defaults,
            // color 0 and position 0.
            if (color != null && position != null) {
                colors[i] = color
                positions[i] = position
            }
        }
        // CLAMP repeats the end colors beyond the two end points.
        return LinearGradient(
            first[0],
            first[1],
            second[0],
            second[1],
            colors,
            positions,
            Shader.TileMode.CLAMP
        )
    }

    /**
     * Forwards detach upward in the same way.
     */
    fun dispatchDetach(host: HostFragment, recursive: Boolean) {
        val parent = (primary as HostManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchDetach(
                host,
                true
            )
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Failures.raise()
        }
    }

    /**
     * Forwards save-instance-state upward and passes the same bundle, so ancestors write into it.
     */
    fun dispatchSaveInstanceState(
        host: HostFragment,
        bundle: Bundle,
        recursive: Boolean
    ) {
        val parent = (primary as HostManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchSaveInstanceState(
                host,
                bundle,
                true
            )
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Failures.raise()
        }
    }

    /**
     * Forwards configuration changes upward in the same way.
     */
    fun dispatchConfigurationChanged(
        host: HostFragment,
        recursive: Boolean
    ) {
        val parent =
            (primary as HostManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchConfigurationChanged(
                host,
                true
            )
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Failures.raise()
        }
    }

    /**
     * Forwards activity-created upward in the same way.
     */
    fun dispatchActivityCreated(
        host: HostFragment,
        recursive: Boolean
    ) {
        val parent =
            (primary as HostManager).parent
        if (parent != null) {
            parent.parentManager().lifecycleDispatcher.dispatchActivityCreated(
                host,
                true
            )
        }
        val iterator = (secondary as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() == null) {
                throw NullPointerException()
            }
            Failures.raise()
        }
    }

    /**
     * Returns whatever the wrapped cache in primary returns for key, null included. secondary must
     * hold a CacheTracker.
     */
    override fun get(key: Any?): CloseableRef? {
        val reference = (primary as EntryCache).get(key)
        val tracker = secondary as CacheTracker
        if (reference == null) {
            when (tracker.mode) {
                0 -> {
                    val entryKey = key as EntryKey?
                    tracker.listener!!
                }

                else -> {
                    val entryKey = key as EntryKey?
                    tracker.listener!!
                }
            }
            return reference
        }
        when (tracker.mode) {
            0 -> {
                val entryKey = key as EntryKey?
                tracker.listener!!
            }

            else -> {
                val entryKey = key as EntryKey?
                tracker.listener!!
            }
        }
        return reference
    }

    /**
     * Passes the key and the reference straight to the wrapped cache's transform and returns its
     * result.
     */
    override fun transform(key: Any?, reference: CloseableRef?): CloseableRef? {
        val tracker = secondary as CacheTracker
        when (tracker.mode) {
            0 -> {
                val entryKey = key as EntryKey?
                tracker.listener!!
            }

            else -> {
                val entryKey = key as EntryKey?
                tracker.listener!!
            }

        }
        return (primary as EntryCache?)!!.transform(key, reference)
    }

    /**
     * countOf and matches delegate to the wrapped cache with no extra work.
     */
    override fun countOf(filter: EntryFilter): Int {
        return (primary as EntryCache?)!!.countOf(filter)
    }

    override fun matches(predicate: EntryPredicate): Boolean {
        return (primary as EntryCache?)!!.matches(predicate)
    }

    companion object {

        /**
         * For an elementSize of at least 1, the loop resets on each exact fill, so the result is n
         * / elementSize rounded down. For example, n 5 with size 2 wraps at items 2 and 4 and
         * returns 2. The final check adds one only when elementSize is 0 or less, where the result
         * is n + 1.
         */
        @JvmStatic
        fun countWraps(n: Int, elementSize: Int): Int {
            var remainingSpace = 0
            var wraps = 0
            for (i in 0 until n) {
                remainingSpace++
                if (remainingSpace == elementSize) {
                    wraps++
                    remainingSpace = 0
                } else if (remainingSpace > elementSize) {
                    wraps++
                    remainingSpace = 1
                }
            }
            if (remainingSpace + 1 > elementSize) {
                wraps++
            }
            return wraps
        }

        /**
         * Reads a big-endian record: one architecture byte, then an unsigned 16-bit library count,
         * then for each library an unsigned 16-bit byte length followed by that many UTF-8 bytes.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readAbiInfo(stream: InputStream): TaggedHolder? {
            val data = DataInputStream(stream)
            val archId = data.readByte()
            val abi: String
            // Ids 1 to 4 map to the four Android ABI names. Any other id is reported through
            // StateFailures.fail and gives null before the rest of the stream is read.
            when (archId.toInt()) {
                1 -> abi = "arm64-v8a"
                2 -> abi = "armeabi-v7a"
                3 -> abi = "x86_64"
                4 -> abi = "x86"
                else -> {
                    StateFailures.fail("Unrecognized arch id: $archId")
                    return null
                }
            }
            // Masking with 0xFFFF reads the short as unsigned, so bytes FF FF give 65535 rather
            // than -1.
            val libraryCount = 0xFFFF and data.readShort().toInt()
            var index = 0
            val libraries = ArrayList<String>()
            while (index < libraryCount) {
                val soNameBuf = ByteArray(0xFFFF and data.readShort().toInt())
                // readFully blocks until the whole name arrives, and throws EOFException if the
                // stream ends first.
                data.readFully(soNameBuf)
                libraries.add(String(soNameBuf, StandardCharsets.UTF_8))
                index++
            }
            return TaggedHolder(
                abi = abi,
                libs = libraries
            )
        }


        /**
         * Replaces secondary with config only after checking each null-keyed entry of primary,
         * whose value is a key list. For each such list, config and the current bundle, each cut
         * down to those keys, must be equal. A mismatch throws NullPointerException, a non-null
         * key goes to Failures.raise, and both leave secondary unchanged.
         */
        @JvmStatic
        fun applyConfig(holder: TaggedHolder, config: DataBundle) {
            // Iterates over a copy of primary's map rather than the map itself.
            val snapshot = HashMap<Any?, Any?>(
                holder.primary as HashMap<*, *>
            )
            for (entry in snapshot.entries) {
                when (entry.key) {
                    null -> {
                        val keys = entry.value as List<*>
                        if (filterByKeys(config, keys) != filterByKeys(
                                holder.secondary as DataBundle,
                                keys
                            )
                        ) {
                            throw NullPointerException()
                        }
                    }

                    else -> {
                        Failures.raise()
                        return
                    }
                }
            }
            holder.secondary = config
        }

        /**
         * Keeps only the entries of data whose keys appear in filter, and filter keys missing from
         * data are ignored. Example: values a, b and c with filter a, c and z give a bundle
         * holding a and c.
         */
        @JvmStatic
        fun filterByKeys(data: DataBundle, filter: List<*>): DataBundle {
            val filtered = HashMap<Any?, Any?>(data.values)
            val keys = HashSet<Any?>(filter)
            // Loops over the source keys while removing from the copy, so the map being iterated
            // is never modified.
            for (key in data.values.keys) {
                if (!keys.contains(key)) {
                    filtered.remove(key)
                }
            }
            return DataBundle(filtered)
        }
    }
}
