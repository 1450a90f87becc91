/*
 * Turns the controller's reload into a no-argument callback bound to that controller.
 */
package com.seldetix.android.feature.editor.ui

import com.seldetix.android.feature.editor.EditPresetController

private fun presetReload(controller: EditPresetController): () -> Unit = controller::reload
