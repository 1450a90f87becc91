package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * This is a 16 dp circle. When disabled it takes the track colour instead of the accent.
 */
@Composable
fun WheelSliderThumb(state: SliderState, enabled: Boolean, accent: Color, track: Color) = Box(Modifier.size(16.dp).background(if (enabled) accent else track, CircleShape))
