package com.seldetix.android.feature.editor.ui.panels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.seldetix.android.core.color.WheelZone

/**
 * names is indexed by WheelZone ordinal, so it must list every zone in declaration order.
 */
@Composable
fun RowScope.ColorWheelZoneLabel(names: List<String>, item: WheelZone) = Text(names[item.ordinal], style = MaterialTheme.typography.labelLarge)
