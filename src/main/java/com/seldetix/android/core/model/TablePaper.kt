package com.seldetix.android.core.model

/** Paper aspect preset; LAYOUT follows the proportions of the content itself. */
enum class TablePaper { LAYOUT, A4_PORTRAIT, A4_LANDSCAPE, SQUARE }
