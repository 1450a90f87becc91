package com.seldetix.android.core.model

/** Layout mode of a table raster export. */
enum class TableOutputMode { POSTER, CONTACT, TABLE }
