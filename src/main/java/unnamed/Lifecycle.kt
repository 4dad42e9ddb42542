/*
 * Links fragment managers to their host and parent fragment. Each manager builds its own lifecycle
 * dispatcher from itself, and events sent through a child's dispatcher reach the listeners on the
 * top manager.
 */
package unnamed

import android.content.Context

/** The host a manager's fragments live in. */
class FragmentHost(@JvmField val context: Context)

/**
 * Manages the fragments of a host. [parent] is the fragment that owns this manager, null for the
 * top one; lifecycle events go through [lifecycleDispatcher] up to the top manager.
 */
class HostManager(@JvmField val host: FragmentHost, @JvmField val parent: HostFragment?) {
    /**
     * The dispatcher is built from this manager, and its secondary slot holds the listener list.
     */
    @JvmField
    val lifecycleDispatcher = TaggedHolder(this)
}

class HostFragment(private val manager: HostManager) {
    /** The manager this fragment belongs to. */
    fun parentManager(): HostManager = manager
}
