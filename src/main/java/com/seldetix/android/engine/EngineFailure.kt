/*
 * Walks an exception and its cause chain to decide whether any link reports a lost graphics
 * device, either as an ExportFailure with DEVICE_LOST or through its message text.
 */
package com.seldetix.android.engine

import java.util.Collections
import java.util.IdentityHashMap

object EngineFailure {
    fun isDeviceLost(error: Throwable): Boolean {
        // The identity set stops the walk when a cause chain loops back on itself.
        val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = error
        while (current != null && visited.add(current)) {
            if (current is ExportFailure && current.code == ExportFailureCode.DEVICE_LOST) {
                return true
            }
            val message = current.message.orEmpty()
            if (message.contains("VK_ERROR_DEVICE_LOST", ignoreCase = true) ||
                deviceLostCode.containsMatchIn(message)
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }

    // A VkResult of -4 anywhere in the message, not followed by another digit.
    private val deviceLostCode =
        Regex("""\bVkResult\s*[:=]?\s*-4(?!\d)""", RegexOption.IGNORE_CASE)
}
