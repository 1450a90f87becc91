/*
 * Eight named export failure categories, with no data or behavior attached.
 */
package com.seldetix.android.engine

enum class ExportFailureCode {
    CANCELLED,
    DEVICE_LOST,
    HOST_DIED,
    MEMORY,
    STORAGE,
    REQUEST,
    TIMEOUT,
    INTERNAL,
}
