/*
 * Keeps holding true while a press lasts, and the finally resets it on release or cancellation.
 */
package com.seldetix.android.feature.library

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

private suspend fun PressGestureScope.awaitHold(holding: MutableState<Boolean>) {
  holding.value = true
  try {
    tryAwaitRelease()
  } finally {
    holding.value = false
  }
}
