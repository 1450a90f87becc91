/*
 * Wraps RenderHostLease.releaseDevice as a suspend extension for the batch export code.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.engine.host.RenderHostLease

internal suspend fun RenderHostLease.batchExportReleaseDevice() {
    releaseDevice()
}
