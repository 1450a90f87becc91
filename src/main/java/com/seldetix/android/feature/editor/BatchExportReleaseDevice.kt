package com.seldetix.android.feature.editor

import com.seldetix.android.engine.host.RenderHostLease

private suspend fun RenderHostLease.batchExportReleaseDevice() {
    releaseDevice()
}
