package com.seldetix.android.engine

/** One poll of an in-flight progress id. */
data class SpkProgress(
    val progressId: String,
    val percent: Float,
    val stage: String,
    val done: Boolean,
    val cancelled: Boolean
)
