package com.seldetix.android.core.model

/** Still-image formats offered by the table exporter. */
enum class TableOutputFormat { PNG, JPEG }
