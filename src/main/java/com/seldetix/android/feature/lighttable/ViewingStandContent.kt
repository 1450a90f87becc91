/*
 * Composable content that receives an AnimatedContentScope and picks the single-photo viewer or
 * the contact sheet from showViewer. Both branches read and write the same selection, viewer and
 * magnifier MutableStates through the read and write helpers, so a magnifier toggle or selection
 * made on one screen is still in place after the switch. The callback objects are built anew on
 * each recomposition.
 */
package com.seldetix.android.feature.lighttable

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

// Content of the stand: the single-photo viewer when shown, otherwise the contact sheet.
internal class ViewingStandContent(
    private val photos: List<ViewingPhoto>,
    private val brightness: Float,
    private val lightOn: Boolean,
    private val actionsEnabled: Boolean,
    private val importing: Boolean,
    private val canvasState: FilmCanvasState,
    private val magnifierOn: MutableState<Boolean>,
    private val onLoadDetail: (String) -> Unit,
    private val selectedKey: MutableState<String?>,
    private val viewerKey: MutableState<String?>,
    private val onRemove: (String) -> Unit,
    private val onEdit: (String) -> Unit,
    private val importCompleted: Int,
    private val importTotal: Int,
    private val onLoadThumbnail: (String) -> Unit,
    private val onImport: () -> Unit,
    private val onBack: () -> Unit,
    private val onLoadWallDetails: suspend (List<String>) -> Unit,
    private val backDescription: String,
    private val projectControls: @Composable (Boolean) -> Unit,
    private val onPhotoActions: (String) -> Unit,
    private val onVisibleItems: (List<String>) -> Unit,
    private val wallBackground: State<Color>,
    private val lamp: State<Float>
) : @Composable (AnimatedContentScope, Boolean) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, showViewer: Boolean) {
        if (showViewer) {
            // In the viewer, picking a photo always moves the selection but moves the viewer only
            // while viewerKey is set; closing sets viewerKey to null, and actions are off during
            // an import. Removal picks the replacement: from [a, b, c], removing b selects c,
            // removing c selects a, and removing the only photo leaves null.
            StandViewer(
                photos,
                readViewerKey(viewerKey),
                brightness,
                lightOn,
                readMagnifierOn(magnifierOn),
                actionsEnabled && !importing,
                ToggleLightCallback(canvasState),
                { writeMagnifierOn(magnifierOn, !readMagnifierOn(magnifierOn)) },
                onLoadDetail,
                { key -> writeSelectedKey(selectedKey, key); if (readViewerKey(viewerKey) != null) writeViewerKey(viewerKey, key) },
                { writeViewerKey(viewerKey, null) },
                RemovePhotoFunction(photos, onRemove, selectedKey, viewerKey),
                onEdit
            )
        } else {
            // A tap on the sheet sets both the selection and the viewer key to that photo. Unlike
            // the viewer, the sheet gets actionsEnabled and importing as separate flags, with
            // import progress as completed out of total.
            ContactSheet(
                photos,
                readSelectedKey(selectedKey),
                canvasState,
                importing,
                importCompleted,
                importTotal,
                actionsEnabled,
                lightOn,
                readWallBackground(wallBackground),
                readLamp(lamp),
                readMagnifierOn(magnifierOn),
                ToggleLightFunction(canvasState),
                { writeMagnifierOn(magnifierOn, !readMagnifierOn(magnifierOn)) },
                onLoadThumbnail,
                { key -> writeSelectedKey(selectedKey, key); writeViewerKey(viewerKey, key) },
                onImport,
                onBack,
                onLoadWallDetails,
                backDescription,
                projectControls,
                onPhotoActions,
                onVisibleItems
            )
        }
    }
}
