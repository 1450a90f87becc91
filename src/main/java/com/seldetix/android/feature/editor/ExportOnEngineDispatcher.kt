/*
 * Moves the park-and-admission step onto the view model's engine dispatcher and suspends the
 * caller until that step finishes.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.engine.EngineClient

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.withContext

internal class ExportOnEngineDispatcher(
    private val model: EditorViewModel,
    private val needsRestore: Ref.BooleanRef,
    private val client: EngineClient,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // The restore flag is set inside this block before parking, so the caller sees it as true
        // even if the admission check fails.
        withContext(model.engineDispatcher) {
            ParkEngineAndCheckAdmission(
                needsRestore = needsRestore,
                client = client,
                model = model,
            ).invoke(this)
        }
    }
}
