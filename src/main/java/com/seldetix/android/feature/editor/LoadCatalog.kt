package com.seldetix.android.feature.editor

import com.seldetix.android.engine.StockCatalog

/**
 * The catalog pair holds films first and papers second.
 */
internal fun EditorViewModel.loadCatalog() {
    val catalog = StockCatalog.load(app)
    films = catalog.first
    papers = catalog.second
}
