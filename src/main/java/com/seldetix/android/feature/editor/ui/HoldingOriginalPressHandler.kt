package com.seldetix.android.feature.editor.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

// Shows the original photo while the press is held.
internal suspend fun PressGestureScope.holdingOriginal(
    holdingOriginal: MutableState<Boolean>
) {
    holdingOriginal.value = true
    // The finally block clears the flag even if the press is cancelled or the coroutine is
    // cancelled, so the original never stays shown.
    try {
        tryAwaitRelease()
    } finally {
        holdingOriginal.value = false
    }
}
