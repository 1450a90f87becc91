/*
 * Keeps one JSON receipt per export job in the app's files directory, rewriting it atomically
 * whenever the job changes state. On start, recover settles receipts left in a non-terminal state
 * by checking the destination. A destination only counts as success if a non-pending MediaStore
 * row or the final local file exists; otherwise the receipt is marked failed. Finished receipts
 * beyond the 32 most recently modified files are pruned.
 */
package com.seldetix.android.data.export

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.AtomicFile
import android.util.Log
import com.seldetix.android.core.model.ExportFrameRequest
import java.io.File
import org.json.JSONObject

/** Durable receipts for export jobs, one JSON file per job. */
class ExportJobStore(context: Context) {
  private val app = context.applicationContext
  private val directory = File(app.filesDir, "export-jobs").also(File::mkdirs)

  /**
   * Replaces the whole receipt; error text is cut to 2,048 characters and missing values are
   * stored as JSON null.
   */
  @Synchronized fun write(
    request: ExportFrameRequest, state: State, destination: String? = null, error: String? = null,
  ) {
    val data = JSONObject()
      .put("request", JSONObject(request.toJson()))
      .put("state", state.name)
      .put("updated", System.currentTimeMillis())
      .put("destination", destination ?: JSONObject.NULL)
      .put("error", error?.take(2_048) ?: JSONObject.NULL)
    val store = AtomicFile(File(directory, "${request.jobId}.json"))
    val output = store.startWrite()
    // failWrite discards the partial write, so an earlier receipt survives a failed write.
    try { output.write(data.toString().toByteArray()); store.finishWrite(output) }
    catch (error: Throwable) { store.failWrite(output); throw error }
    if (state in TERMINAL) prune()
  }

  @Synchronized fun recover() {
    // Only files whose names are a 36-character lowercase id plus .json are examined; a failure on
    // one file is logged and does not stop the rest.
    directory.listFiles { file -> file.name.matches(Regex("[a-f0-9-]{36}\\.json")) }.orEmpty()
      .forEach { file ->
        val failure = runCatching {
          val data = JSONObject(AtomicFile(file).openRead().bufferedReader().use { it.readText() })
          val state = State.valueOf(data.getString("state"))
          if (state in TERMINAL) return@forEach
          val request = ExportFrameRequest.fromJson(data.getJSONObject("request").toString())
          // Both the empty result for a missing key and the text "null" are treated as no
          // destination.
          val destination = data.optString("destination").takeIf { it.isNotEmpty() && it != "null" }
          var success = false
          if (destination?.startsWith("content://media/") == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val uri = Uri.parse(destination)
            // A row still marked pending is deleted and counts as failure; with no row at all,
            // success also stays false.
            val pending = app.contentResolver.query(uri, arrayOf("is_pending"), null, null, null)
            pending?.use {
              if (it.moveToFirst()) {
                if (it.getInt(0) == 1) app.contentResolver.delete(uri, null, null)
                else success = true
              }
            }
          } else if (destination != null && "://" !in destination) {
            val partial = File(destination)
            val directory = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
              ?: app.filesDir
            val safeDirectory = directory.canonicalFile
            // Canonical paths keep a local destination accepted only when it lies directly in the
            // app's pictures directory (or files directory) with the Theia_ prefix.
            if (partial.parentFile?.canonicalFile == safeDirectory
              && partial.name.startsWith("Theia_")) {
              if (partial.name.endsWith(".pending")) {
                // A leftover partial file is discarded; otherwise the export counts only if the final file exists.
                if (partial.isFile) partial.delete()
                else success = File(safeDirectory, partial.name.removeSuffix(".pending")).isFile
              }
            }
          }
          // Calls the synchronized write from inside recover; the monitor is reentrant, so this
          // cannot deadlock.
          write(request, if (success) State.SUCCEEDED else State.FAILED, destination,
            if (success) null else "Export interrupted by process exit")
        }.exceptionOrNull()
        if (failure != null) Log.w("TheiaExport", "Cannot recover export receipt", failure)
      }
    prune()
  }

  private fun prune() {
    directory.listFiles { file -> file.extension == "json" }.orEmpty()
      .sortedByDescending(File::lastModified).drop(32).forEach {
        runCatching {
          val data = JSONObject(it.readText())
          if (State.valueOf(data.getString("state")) in TERMINAL) it.delete()
        }
      }
  }

  enum class State { QUEUED, PREPARING, RENDERING, ENCODING, PUBLISHING, SUCCEEDED, FAILED, CANCELLED }
  private companion object {
    val TERMINAL = setOf(State.SUCCEEDED, State.FAILED, State.CANCELLED)
  }
}
