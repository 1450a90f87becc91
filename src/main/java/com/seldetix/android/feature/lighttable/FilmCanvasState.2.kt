package com.seldetix.android.feature.lighttable

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable

/** Canvas viewport state, remembered and restored through [FilmCanvasState.Saver]. */
@Composable
internal fun rememberFilmCanvasState(): FilmCanvasState = rememberSaveable(saver = FilmCanvasState.Saver) { FilmCanvasState() }
