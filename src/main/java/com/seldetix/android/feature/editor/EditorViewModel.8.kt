package com.seldetix.android.feature.editor

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.seldetix.android.R
import com.seldetix.android.core.develop.SmartDevelopStyle
import com.seldetix.android.core.model.EditorParams
import com.seldetix.android.data.local.EditStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class EditorViewModel(application: Application) : AndroidViewModel(application) {
    private val smartAnalysisMutex = Mutex()
    private var smartQueueJob: Job? = null
    private var smartQueueGeneration = 0L

    private suspend fun ensureSmartParams(
        uri: Uri,
        style: SmartDevelopStyle,
        enabled: Boolean
    ): EditorParams? {
        if (!enabled) return null
        try {
            // One analysis at a time. The cache check sits inside the lock, so a second caller for
            // the same uri gets the stored result instead of analysing again.
            smartAnalysisMutex.withLock {
                val cached = withContext(Dispatchers.IO) { smartParamsStore.load(uri) }
                if (cached != null) return cached

                val catalog = withContext(Dispatchers.Main.immediate) {
                    // toList copies both catalogs on Main, so the Default-thread build sees a
                    // fixed snapshot.
                    Pair(smartLooks.toList(), smartLuts.toList())
                }
                if (catalog.first.isEmpty() || catalog.second.isEmpty()) return null

                val analysisImage = withContext(Dispatchers.IO) { uri.decodeAnalysisBitmap() }
                val suggestion = try {
                    withContext(Dispatchers.Default) {
                        buildSmartEditorParams(analysisImage, style, catalog)
                    }
                } finally {
                    analysisImage.recycle()
                }
                // A cancelled run never commits its suggestion.
                if (suggestion == null || !currentCoroutineContext().isActive) return null

                val committed = withContext(Dispatchers.IO) {
                    smartParamsStore.commit(uri, suggestion)
                }
                // Only refresh the editor when the store kept this exact suggestion.
                if (committed === suggestion) {
                    withContext(Dispatchers.Main.immediate) {
                        // The selection may have changed during analysis, so only the
                        // still-selected image is refreshed.
                        if (selected == uri) {
                            committedParams = committed
                            params = committed
                            initializeCommittedEditHistory(committed)
                            currentEditHash = committed.identityHash()
                            refreshPreview()
                        }
                    }
                }
                return committed
            }
        } catch (e: CancellationException) {
            // The coroutine cancellation type is this same class on the JVM, so the broad
            // Exception catch below would otherwise swallow cancellation and report it as a
            // skipped analysis.
            throw e
        } catch (e: Exception) {
            // Storage failures propagate instead of being logged as skipped analysis.
            if (e is EditStore.StorageException) throw e
            Log.w("SmartDevelop", "Image analysis skipped; original editing remains available", e)
            return null
        } catch (e: OutOfMemoryError) {
            Log.w("SmartDevelop", "Analysis memory budget unavailable; using manual settings")
            return null
        }
    }

    private fun queueSmartDevelop(uris: List<Uri>) {
        if (!smartAutoEnabled || uris.isEmpty()) return
        smartQueueJob?.cancel()
        // Cancel is cooperative, so the old job can still finish a step or run its finally block.
        // The generation number lets it see that it is stale and leave progress and status alone.
        smartQueueGeneration += 1
        val generation = smartQueueGeneration
        // The style is read once, so the whole batch uses the same style.
        val style = smartStyle
        smartImportTotal = uris.size
        smartImportCompleted = 0
        smartImportRunning = true
        smartQueueJob = viewModelScope.launch {
            var processed = 0
            var failed = 0
            try {
                for (uri in uris) {
                    if (smartQueueGeneration != generation || !currentCoroutineContext().isActive) return@launch
                    try {
                        ensureSmartParams(uri, style, true)
                        if (selected == uri) {
                            status = getApplication<Application>().getString(R.string.smart_status_current_done)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        if (e is EditStore.StorageException) throw e
                        failed += 1
                    } catch (e: OutOfMemoryError) {
                        failed += 1
                    }
                    // Failures also count as processed, so progress reaches the total.
                    processed += 1
                    if (smartQueueGeneration == generation) smartImportCompleted = processed
                }
            } finally {
                if (smartQueueGeneration == generation) {
                    smartImportRunning = false
                    if (failed > 0) {
                        status = getApplication<Application>().getString(
                            R.string.smart_status_batch_partial,
                            failed
                        )
                    }
                }
            }
        }
    }
}
