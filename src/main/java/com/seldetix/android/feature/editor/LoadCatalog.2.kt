package com.seldetix.android.feature.editor

import com.seldetix.android.engine.Stock

import kotlinx.coroutines.CoroutineScope

internal class LoadCatalog(
    private val model: EditorViewModel,
) : suspend (CoroutineScope) -> Pair<List<Stock>, List<Stock>> {
    /**
     * toList copies both lists, so the pair stays fixed if films or papers change later.
     */
    override suspend operator fun invoke(scope: CoroutineScope): Pair<List<Stock>, List<Stock>> =
        model.films.toList() to model.papers.toList()

}
