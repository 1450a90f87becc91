/*
 * Marks a shared flag so the engine will be restored, parks the engine client, then runs
 * RenderAdmission's check for the app.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.RenderAdmission

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

internal class ParkEngineAndCheckAdmission(
    private val needsRestore: Ref.BooleanRef,
    private val client: EngineClient,
    private val model: EditorViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The flag is set first so it stays true even if park or the check throws.
        needsRestore.element = true
        client.park()
        RenderAdmission.check(model.app)
    }
}
