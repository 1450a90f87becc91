/*
 * Semantics block for a page label: index 0 is announced as ordinal 1, and selected is true only
 * when index equals currentPage.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected

/**
 * ページラベルのセマンティクス写像。
 */
internal class PageSemantics(
    private val index: Int,
    private val currentPage: Int,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "第 ${index + 1} 幅作品"
        semantics.selected = (index == currentPage)
    }
}
