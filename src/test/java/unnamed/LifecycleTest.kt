/*
 * Checks that lifecycle events dispatched on a child manager reach the listener list held by the
 * top manager's dispatcher.
 */
package unnamed

import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
    private val host = FragmentHost(RuntimeEnvironment.getApplication())
    private val top = HostManager(host, null)
    private val child = HostManager(host, HostFragment(top))

    /**
     * The dispatcher's secondary slot is the manager's listener list.
     */
    private fun listeners(manager: HostManager) =
        manager.lifecycleDispatcher.secondary as CopyOnWriteArrayList<Any?>

    @Test
    fun dispatchOnChildReachesTopManagerListener() {
        listeners(top).add(Any())
        // One listener on the top manager yields exactly one WARN log under the "TaggedHolder"
        // tag.
        child.lifecycleDispatcher.dispatchPreAttach(HostFragment(child), false)
        val warnings = ShadowLog.getLogsForTag("TaggedHolder")
        assertEquals(1, warnings.size)
        assertEquals(android.util.Log.WARN, warnings[0].type)
    }

    @Test
    fun nullFirstListenerThrows() {
        listeners(top).add(null)
        assertThrows(NullPointerException::class.java) {
            // A null first listener on the top manager makes the dispatch throw a
            // NullPointerException.
            child.lifecycleDispatcher.dispatchResume(HostFragment(child), false)
        }
    }
}
