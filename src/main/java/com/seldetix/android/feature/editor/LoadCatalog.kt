/*
 * Loads the film and paper stock lists into the view model and hands snapshots of them to suspend
 * callers.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.engine.Stock
import com.seldetix.android.engine.StockCatalog

import kotlinx.coroutines.CoroutineScope

internal fun EditorViewModel.loadCatalog() {
    val catalog = StockCatalog.load(app)
    films = catalog.first
    papers = catalog.second
}

internal class LoadCatalog(
    private val model: EditorViewModel,
) : suspend (CoroutineScope) -> Pair<List<Stock>, List<Stock>> {
    override suspend operator fun invoke(scope: CoroutineScope): Pair<List<Stock>, List<Stock>> =
        model.films.toList() to model.papers.toList()

}
