/*
 * Runs caller blocks one at a time: each run call enqueues a ticket, suspends until advance grants
 * it ownership, runs its block, then in finally releases ownership, counts the outcome and hands
 * off to the next ticket. The highest priority wins, with the oldest first on ties. All mutable
 * state is guarded by one lock and published as a StateFlow snapshot.
 */
package com.seldetix.android.engine

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Serializes engine work: one task owns the engine at a time, picked by priority with an age bound. */
class EngineTaskQueue {
    /**
     * Parallelism of one, so blocks passed through onEngine run on one thread at a time, taken
     * from the IO pool.
     */
    val dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Declaration order is the ranking: ordinals run from 0 for PREFETCH to 3 for CLEANUP, and a
     * higher ordinal is picked first.
     */
    enum class Priority { PREFETCH, EXPORT, INTERACTIVE, CLEANUP }

    data class Task(val id: Long, val kind: String, val priority: Priority)
    data class Snapshot(
        val active: Task? = null,
        val waiting: List<Task> = emptyList(),
        val completed: Long = 0,
        val cancelled: Long = 0,
        val failed: Long = 0,
    )

    private class Ticket(val task: Task, val ready: CompletableDeferred<Unit> = CompletableDeferred())
    private val lock = Any()
    private val sequence = AtomicLong()
    private val pending = mutableListOf<Ticket>()
    private var owner: Ticket? = null
    /**
     * Counts consecutive picks that were not the oldest ticket; it resets to 0 whenever the oldest
     * is picked.
     */
    private var priorityStreak = 0
    private val state = MutableStateFlow(Snapshot())
    val snapshot: StateFlow<Snapshot> = state.asStateFlow()
    val active: Task? get() = state.value.active

    suspend fun <T> run(kind: String, priority: Priority = priorityFor(kind), block: suspend () -> T): T {
        currentCoroutineContext().ensureActive()
        val ticket = Ticket(Task(sequence.incrementAndGet(), kind, priority))
        synchronized(lock) {
            pending += ticket
            advance()
        }
        // Stays 0 when the block throws anything other than cancellation, so such a run counts as
        // failed.
        var outcome = 0 // 0 failed, 1 completed, 2 cancelled
        try {
            ticket.ready.await()
            // Catches cancellation that arrives just as ownership is granted, before the block
            // starts.
            currentCoroutineContext().ensureActive()
            return block().also { outcome = 1 }
        } catch (cancelled: CancellationException) {
            outcome = 2
            throw cancelled
        } finally {
            synchronized(lock) {
                pending.remove(ticket)
                // Identity check: a ticket cancelled while still waiting never became owner, so it
                // is only dropped from pending.
                if (owner === ticket) owner = null
                state.value = state.value.copy(
                    completed = state.value.completed + if (outcome == 1) 1 else 0,
                    cancelled = state.value.cancelled + if (outcome == 2) 1 else 0,
                    failed = state.value.failed + if (outcome == 0) 1 else 0,
                )
                advance()
            }
        }
    }

    /** Queues the block like [run] and executes it on [dispatcher]. */
    suspend fun <T> onEngine(kind: String = "preview", priority: Priority = priorityFor(kind), block: suspend () -> T): T =
        run(kind, priority) { withContext(dispatcher) { block() } }

    private fun advance() {
        val next = owner
        val selected = if (next == null && pending.isNotEmpty()) {
            val oldest = pending.minBy { it.task.id }
            // After 8 consecutive priority picks the oldest ticket goes next, so nothing starves.
            val chosen = if (priorityStreak >= 8) oldest
                else pending.maxWith(compareBy<Ticket> { it.task.priority.ordinal }.thenByDescending { it.task.id })
            priorityStreak = if (chosen === oldest) 0 else priorityStreak + 1
            pending.remove(chosen)
            owner = chosen
            chosen
        } else {
            null
        }
        state.value = state.value.copy(
            active = owner?.task,
            waiting = pending.map { it.task }.toList(),
        )
        // Completes after the snapshot already shows the ticket as active, resuming its suspended
        // run call.
        selected?.ready?.complete(Unit)
    }

    private companion object {
        fun priorityFor(kind: String) = when (kind) {
            "prefetch", "thumbnail" -> Priority.PREFETCH
            "export", "batch-export", "export-action" -> Priority.EXPORT
            "close", "release" -> Priority.CLEANUP
            else -> Priority.INTERACTIVE
        }
    }
}
