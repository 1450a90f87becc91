/*
 * Each save call stamps its snapshot with a new generation and offers it to a conflated channel,
 * so an unread request is replaced by the newer one. One coroutine drains the channel. On the IO
 * dispatcher, it writes only when the request's generation still equals the latest. It also hands
 * that same check to the store as a condition while saving. Failures other than cancellation go to
 * the store's failure report instead of escaping, so the loop keeps receiving.
 */
package com.seldetix.android.feature.editor

import android.content.Context
import com.seldetix.android.core.model.SavedEditSession
import com.seldetix.android.data.local.EditStore
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hands editor session snapshots from the UI to IO writes.
 * Only the newest pending request is retained; older generations are skipped both before and while
 * the store saves the session.
 */
class EditSessionPersistence(
    context: Context,
    scope: CoroutineScope,
) {
    /**
     * CONFLATED holds only the most recent unreceived element, so trySend never fails for a full
     * buffer.
     */
    private val pending = Channel<Pending>(Channel.CONFLATED)

    init {
        scope.launch {
            for (request in pending) {
                withContext(Dispatchers.IO) {
                    // Skips a request that a newer save has overtaken, for example generation 3
                    // received after latest has reached 5.
                    if (latest.get() == request.generation) {
                        try {
                            // The lambda re-checks the generation so the store can decide whether
                            // this session is still the newest while it saves.
                            EditStore.saveSessionIfCurrent(
                                context,
                                SavedEditSession(
                                    photos = request.photos,
                                    current = request.current,
                                    selected = request.selected,
                                ),
                            ) { latest.get() == request.generation }
                        } catch (exception: CancellationException) {
                            throw exception
                        } catch (exception: Exception) {
                            EditStore.reportSessionFailure(context, exception)
                        }
                    }
                }
            }
        }
    }

    fun save(
        photos: List<String>,
        current: String?,
        selected: Set<String>,
    ) {
        // Increments before sending, so generations follow the order of the save calls.
        pending.trySend(Pending(latest.incrementAndGet(), photos, current, selected))
    }

    internal data class Pending(
        val generation: Long,
        val photos: List<String>,
        val current: String?,
        val selected: Set<String>,
    )

    companion object {
        /**
         * Lives in the companion object, so every instance shares one counter, and a save in one
         * instance makes another instance's queued request stale.
         */
        private val latest = AtomicLong()
    }
}
