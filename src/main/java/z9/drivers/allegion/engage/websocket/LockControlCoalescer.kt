package z9.drivers.allegion.engage.websocket

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Serializes lock-control commands for one device without ever dropping the
 * newest one that was asked for.
 *
 * Policy: latest desired state wins. A request arriving while a drain is running
 * replaces the waiting value (at most one unsent command exists per device), and
 * only an immediately repeated accepted value is skipped.
 *
 * When [send] throws [LockControlBusyException], the command is retried after
 * [retryDelayMs] unless a newer value is waiting, and it is abandoned through
 * [onFailure] once it has been refused busy [maxAttempts] times.
 *
 * Call request() from any thread; drain() runs on the executor, so send,
 * onBusyRetry and onFailure always execute there.
 */
class LockControlCoalescer<T : Any>(
    private val executor: ScheduledExecutorService,
    private val send: (T) -> Unit,
    private val onBusyRetry: (T, Int, LockControlBusyException) -> Unit,
    private val onFailure: (T, Exception) -> Unit,
    private val retryDelayMs: Long = DEFAULT_RETRY_DELAY_MS,
    private val maxAttempts: Int = DEFAULT_MAX_ATTEMPTS
) {
    companion object {
        const val DEFAULT_RETRY_DELAY_MS = 2_000L
        const val DEFAULT_MAX_ATTEMPTS = 3
    }

    private var draining = false

    private var pending: T? = null

    private var current: T? = null

    private var lastAccepted: T? = null

    private var busyAttempts = 0

    /**
     * Record the latest desired state and ensure a drain is running.
     *
     * Rethrows whatever the executor throws on rejection, after resetting the
     * drain state.
     */
    fun request(command: T) {
        // When a drain is already running it will pick up the new pending value, so no second task
        // is submitted.
        if (!enqueue(command)) return
        try {
            executor.execute { drain() }
        } catch (t: Throwable) {
            abandon()
            throw t
        }
    }

    @Synchronized
    private fun enqueue(command: T): Boolean {
        // A value different from both the waiting one and the one being sent is
        // a different action and gets a full busy budget. A value already in
        // play (waiting, or retrying) keeps its budget.
        if (command != pending && command != current) busyAttempts = 0
        pending = command
        if (draining) return false
        draining = true
        // Starting a fresh drain forgets the last accepted value, so re-requesting it after the
        // drain closed sends it again.
        lastAccepted = null
        return true
    }

    /**
     * Pick the next value to send, skipping one equal to the last accepted
     * value. Returns null (and closes the drain) when nothing else is waiting.
     */
    @Synchronized
    private fun takeNext(): T? {
        while (true) {
            val next = pending
            if (next == null) {
                current = null
                draining = false
                return null
            }
            pending = null
            if (next != lastAccepted) {
                // A command for a different target starts its own busy budget.
                if (next != current) busyAttempts = 0
                current = next
                return next
            }
        }
    }

    /**
     * A clean acceptance resets the busy budget: the next busy refusal gets the
     * full retry window again.
     */
    @Synchronized
    private fun accepted(command: T) {
        lastAccepted = command
        current = null
        busyAttempts = 0
    }

    @Synchronized
    private fun failed() {
        // After a failure the lock state is unknown, so an equal later request is sent rather than
        // skipped.
        lastAccepted = null
        current = null
        busyAttempts = 0
    }

    @Synchronized
    private fun busy(command: T): BusyOutcome {
        // After a refusal the lock state is unknown, so an equal later request must not be
        // skipped.
        lastAccepted = null

        // A newer value arrived while this one was being sent: it supersedes
        // this one and runs on its own budget.
        if (pending != null && pending != command) {
            current = null
            busyAttempts = 0
            return BusyOutcome.Superseded
        }

        // With the defaults, refusals 1 and 2 retry after 2000 ms each, and the third refusal
        // abandons the command, so at most 3 sends are made.
        busyAttempts++
        if (busyAttempts >= maxAttempts) {
            // Exhausted: the operation drops, but budget and slot are released
            // for whatever arrives next.
            pending = null
            current = null
            busyAttempts = 0
            return BusyOutcome.Exhausted
        }

        // Re-queue the same value for the retry.
        pending = command
        return BusyOutcome.RetryLater(busyAttempts)
    }

    @Synchronized
    private fun abandon() {
        draining = false
        current = null
        lastAccepted = null
        busyAttempts = 0
    }

    private fun drain() {
        try {
            while (true) {
                val command = takeNext() ?: return
                try {
                    send(command)
                    accepted(command)
                } catch (e: LockControlBusyException) {
                    when (val outcome = busy(command)) {
                        BusyOutcome.Superseded -> {
                            // Keeps draining; the newer value is picked next.
                        }
                        // Pending is now null, so the loop's next takeNext closes the drain.
                        BusyOutcome.Exhausted -> onFailure(command, e)
                        is BusyOutcome.RetryLater -> {
                            onBusyRetry(command, outcome.attempt, e)
                            executor.schedule(
                                { drain() }, retryDelayMs, TimeUnit.MILLISECONDS
                            )
                            // Returns with draining still true, so requests made during the delay
                            // only replace pending and never start a parallel drain.
                            return
                        }
                    }
                } catch (e: Exception) {
                    // Drop this value, not the whole queue: whatever arrived
                    // while this one was being sent is newer intent.
                    failed()
                    onFailure(command, e)
                }
            }
        } catch (t: Throwable) {
            // Anything escaping the loop must not leave the drain marked as
            // running: reset the state and rethrow. The next request starts a
            // fresh drain.
            logger.error("lockControl drain ended unexpectedly; the next request starts a new drain: $t", t)
            // Pending is kept and is replaced by the next request.
            abandon()
            throw t
        }
    }

    private sealed class BusyOutcome {
        class RetryLater(val attempt: Int) : BusyOutcome()

        object Superseded : BusyOutcome()

        object Exhausted : BusyOutcome()
    }
}
