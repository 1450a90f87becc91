/*
 * Renders a Save button that hands the typed recipe name to the editor view model, then resets the
 * caller-owned name and dialog-visibility states so the save dialog closes.
 */
package com.seldetix.android.feature.editor.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.seldetix.android.feature.editor.EditorViewModel

private class SaveRecipeButtonContent(
  private val vm: EditorViewModel,
  private val recipeName: MutableState<String>,
  private val showSaveRecipeDialog: MutableState<Boolean>
) {
  @Composable
  operator fun invoke() {
            // The name is passed to saveRecipe before it is cleared; reversing these steps would
            // save the reset value instead.
            TextButton(onClick = {
                vm.saveRecipe(recipeName.value)
                recipeName.value = ""
                showSaveRecipeDialog.value = false
            }, content = { Text(text = "Save") })
          }
}
