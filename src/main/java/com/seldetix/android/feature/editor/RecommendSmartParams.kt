/*
 * Analyzes a bitmap with SmartDevelop and, when analysis succeeds, asks for recommended params.
 * The recommendation starts from default EditorParams, uses the given style, and takes the
 * catalog's two stock lists in pair order.
 */
package com.seldetix.android.feature.editor

import android.graphics.Bitmap

import com.seldetix.android.core.develop.SmartDevelop
import com.seldetix.android.core.develop.SmartDevelopStyle
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.engine.Stock

import kotlinx.coroutines.CoroutineScope

internal class RecommendSmartParams(
    private val bitmap: Bitmap,
    private val style: SmartDevelopStyle,
    private val catalog: Pair<List<Stock>, List<Stock>>,
) : suspend (CoroutineScope) -> EditorParams? {
    /**
     * A null analysis skips the let, so recommend is never called and the result is null.
     */
    override suspend operator fun invoke(scope: CoroutineScope): EditorParams? =
        SmartDevelop.analyze(bitmap)?.let { analysis ->
            SmartDevelop.recommend(EditorParams(), analysis, style, catalog.first, catalog.second)
        }
}
