/*
 * Returns refresh bound to this controller, the same callback refreshAction gives.
 */
package com.seldetix.android.feature.gallery

internal fun SavedPhotosController.selectionRefreshAction(): () -> Unit = this::refresh
