/*
 * Runs flows through TaggedHolder built with a kind and a callback. With kind 5 and an
 * ErrorHandler, an upstream failure is caught and replaced by the handler's value. With kind 0 and
 * an EmitAction, the flow stops quietly when the action returns false.
 */
package unnamed

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlowsTest {
    private val collected = ArrayList<Any?>()
    private val handler = ErrorHandler { emitter, error -> emitter.emit("caught ${error.message}") }

    @Test
    fun catchingFlowEmitsHandlersValueAfterUpstreamFailure() {
        val upstream = ValueSource { emitter ->
            emitter.emit(1)
            emitter.emit(2)
            throw IOException("broken")
        }
        // Values emitted before the IOException still reach the collector, and the handler's
        // "caught broken" follows them.
        runBlocking { TaggedHolder(upstream, 5, handler).invokeSuspend { collected.add(it) } }
        assertEquals(listOf(1, 2, "caught broken"), collected)
    }

    @Test
    fun catchingFlowRethrowsDownstreamFailure() {
        val upstream = ValueSource { it.emit(1) }
        assertThrows(IllegalStateException::class.java) {
            // The collector itself throws for value 1, so the failure comes from downstream and is
            // rethrown rather than handled.
            runBlocking { TaggedHolder(upstream, 5, handler).invokeSuspend { if (it == 1) throw IllegalStateException() else collected.add(it) } }
        }
        assertEquals(emptyList<Any?>(), collected)
    }

    @Test
    fun transformWhileEndsQuietlyWhenActionReturnsFalse() {
        val upstream = ValueSource { emitter ->
            for (i in 1..5) emitter.emit(i)
            // This line is never reached, because the abort on value 3 ends upstream before the
            // loop finishes.
            collected.add("not stopped")
        }
        val action = EmitAction { emitter, value ->
            if ((value as Int) < 3) emitter.emit(value)
            // Returning false for 3 stops the flow, so 3, 4 and 5 are never emitted downstream.
            value < 3
        }
        runBlocking { TaggedHolder(upstream, 0, action).invokeSuspend { collected.add(it) } }
        assertEquals(listOf(1, 2), collected)
    }
}
