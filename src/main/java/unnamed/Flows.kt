/*
 * Collects flows while separating upstream failures from failures in the downstream emitter.
 * catchFrom remembers which throwable came from the emitter, so that when it sees that same object
 * in the outer catch it rethrows it instead of returning it. OwnedEmitter runs an EmitAction per
 * value and stops the flow by throwing AbortFlow, a CancellationException that names this emitter
 * as its owner.
 */
package unnamed

import java.util.concurrent.CancellationException

fun interface ValueEmitter {
    suspend fun emit(value: Any?)
}

typealias UpstreamFlow = ValueSource

fun interface ErrorHandler {
    suspend fun handle(emitter: ValueEmitter, error: Throwable)
}

object FlowCatching {
    /**
     * Collects [upstream] into [emitter]. Returns what upstream threw, or null when it completed;
     * what the emitter itself threw is rethrown.
     */
    @JvmStatic
    suspend fun catchFrom(upstream: UpstreamFlow, emitter: ValueEmitter): Throwable? {
        var downstream: Throwable? = null
        try {
            upstream.invokeSuspend { value ->
                try {
                    emitter.emit(value)
                } catch (e: Throwable) {
                    // The throwable is recorded by identity before it propagates, so the outer
                    // catch can recognise it even after upstream code has passed it along.
                    downstream = e
                    throw e
                }
            }
        } catch (e: Throwable) {
            // The check is by identity. If upstream emits 1 and then throws an IOException,
            // catchFrom returns that IOException. If the emitter throws for value 1, that
            // exception is rethrown.
            if (e === downstream) {
                throw e
            }
            return e
        }
        return null
    }
}

/** May emit to the emitter; returns whether to go on. */
fun interface EmitAction {
    suspend fun invoke(emitter: ValueEmitter, value: Any?): Boolean
}

/** Runs [action] for each value and aborts the flow, as its owner, when it returns false. */
class OwnedEmitter(
    private val action: EmitAction,
    @JvmField val kind: Int,
    private val downstream: ValueEmitter
) : ValueEmitter {
    override suspend fun emit(value: Any?) {
        if (!action.invoke(downstream, value)) {
            // AbortFlow carries this emitter as owner. Upstream code after the last emit does not
            // run, as the flow test shows.
            throw AbortFlow(this)
        }
    }
}

class AbortFlow(@JvmField val owner: Any) : CancellationException("Flow was aborted")
