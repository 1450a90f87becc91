/*
 * Keeps one shared EngineClient alive across calls to use, creating it on demand and closing each
 * call's session afterwards. A generation counter lets a delayed release close the device only
 * when no later use or releaseDevice call has happened.
 */
package com.seldetix.android.engine.host

import android.content.Context
import com.seldetix.android.engine.EngineClient
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

object NativeSessionOwner {
    val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "theia-render-owner") }
    private var engine: EngineClient? = null
    private var generation = 0L
    fun <T> use(context: Context, block: (EngineClient) -> T): T {
        val client = engine ?: EngineClient.create(context).also { engine = it }
        // A failing block discards and closes the client, so the next call creates a fresh one.
        try { return block(client) } catch (cause: Throwable) { engine = null; runCatching { client.close() }; throw cause }
        finally {
            client.closeSession()
            // Releases the device after 10 seconds unless the engine is used again meanwhile.
            val token = ++generation
            executor.schedule(Runnable { if (token == generation) releaseDevice() }, 10, TimeUnit.SECONDS)
        }
    }
    fun releaseDevice() { val client = engine; engine = null; generation++; client?.close() }
}
