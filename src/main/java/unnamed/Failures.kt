/*
 * Logging helpers for recoverable failures. All of them write warnings under a single tag, except
 * IndexFailures, which throws instead.
 */
package unnamed

import android.util.Log

/**
 * Every warning here uses this tag, which is the tag the lifecycle test reads logs under.
 */
private const val TAG = "TaggedHolder"

/** Reports a failure that its caller steps around. */
object Failures {
    @JvmStatic
    fun raise() {
        Log.w(TAG, "Failure raised")
    }
}

object ShaderFailures {
    @JvmStatic
    fun fail() {
        Log.w(TAG, "No gradient for this direction")
    }
}

object StateFailures {
    @JvmStatic
    fun fail(message: String) {
        Log.w(TAG, message)
    }
}

object IndexFailures {
    @JvmStatic
    fun overflow() {
        // This always throws, unlike the other helpers, which only log.
        throw ArithmeticException("Index overflow has happened.")
    }
}
