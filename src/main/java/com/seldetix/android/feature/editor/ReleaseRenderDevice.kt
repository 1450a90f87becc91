/*
 * A suspend block that releases the render device held by the given host lease and ignores the
 * scope it receives.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.engine.host.RenderHostLease

import kotlinx.coroutines.CoroutineScope

internal class ReleaseRenderDevice(
    private val hostLease: RenderHostLease,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        hostLease.releaseDevice()
    }
}
