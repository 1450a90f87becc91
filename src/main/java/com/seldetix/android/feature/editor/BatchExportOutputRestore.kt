package com.seldetix.android.feature.editor

import com.seldetix.android.engine.EngineClient
import com.seldetix.android.engine.RenderAdmission
import kotlin.jvm.internal.Ref

/**
 * Before batch output: marks the interactive session for restore,
 * parks the engine and re-checks render admission.
 */
internal class BatchExportOutputRestore(
    private val viewModel: EditorViewModel,
    private val engine: EngineClient,
    private val needsRestore: Ref.BooleanRef,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The flag is set before parking, so a restore is still requested if park or the admission
        // check throws.
        needsRestore.element = true
        engine.park()
        RenderAdmission.check(viewModel.app)
    }
}
