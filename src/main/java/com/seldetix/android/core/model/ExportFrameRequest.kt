/*
 * Holds the inputs of one export job and converts them to and from JSON. The init checks run on
 * every construction, so fromJson also throws for a bad job id or hash. toJson always writes
 * schema 2 with random_version 1 and both seeds. fromJson also reads schema 1, and when film_seed
 * is absent it derives the seeds from the edit, just as the constructor default does.
 */
package com.seldetix.android.core.model

import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Versioned export request carrying the render inputs of one job.
 *
 * v2 stores one explicit realisation (film and print seeds) per job. When no
 * realisation is passed, one is derived from the edit's parameters.
 */
data class ExportFrameRequest(
  val jobId: String,
  val sourceHash: String,
  val sourceName: String,
  val raw: Boolean,
  val edit: EditSnapshot,
  val options: ExportOptions,
  val decoderIdentity: String,
  val rendererIdentity: String,
  val realisation: ExportRealisation = ExportRealisation.fresh(edit.toParams()),
) {
  /**
   * jobId must be a canonical lowercase UUID, sourceHash exactly 64 lowercase hex characters,
   * sourceName at most 512 characters, and resolution zero or more.
   */
  init {
    require(UUID.fromString(jobId).toString() == jobId)
    require(sourceHash.matches(Regex("[a-f0-9]{64}")))
    require(sourceName.length <= 512)
    require(options.resolution >= 0)
  }

  fun toJson(): String = JSONObject().apply {
    put("schema", SCHEMA_VERSION)
    put("job_id", jobId)
    put("source_sha256", sourceHash)
    put("source_name", sourceName)
    put("raw", raw)
    put("edit", JSONObject(edit.json))
    put("decoder", decoderIdentity)
    put("renderer", rendererIdentity)
    put("random_version", 1)
    put("film_seed", realisation.film)
    put("print_seed", realisation.print)
    put("options", JSONObject().apply {
      put("format", options.format)
      put("resolution", options.resolution)
      put("color_space", options.colorSpace)
      put("jpeg_quality", options.jpegQuality)
      put("keep_capture", options.keepCapture)
      put("keep_location", options.keepLocation)
      put("correct_lens", options.correctLens)
    })
  }.toString()

  companion object {
    // Current version of the serialized request.
    private const val SCHEMA_VERSION = 2

    // Upper bound on the UTF-8 size of a serialized request.
    private const val MAX_REQUEST_BYTES = 128 * 1024

    @Throws(JSONException::class)
    fun fromJson(value: String): ExportFrameRequest {
      // Kotlin's toByteArray encodes UTF-8, so the 131072-byte limit counts encoded bytes, and it
      // is checked before any parsing.
      require(value.toByteArray().size <= MAX_REQUEST_BYTES) { "Export request exceeds IPC limit" }
      val json = JSONObject(value)
      val schema = json.getInt("schema")
      require(schema in 1..SCHEMA_VERSION) { "Unsupported export request" }
      // Schema 1 skips this check, while schema 2 needs random_version to be exactly 1, and a
      // missing key throws JSONException from getInt.
      require(schema == 1 || json.getInt("random_version") == 1) {
        "Unsupported random realisation"
      }
      val options = json.getJSONObject("options")
      // The edit is parsed once, so the same snapshot serves as the edit and as the input to the
      // fallback realisation.
      val edit = EditSnapshot.fromJson(json.getJSONObject("edit"))
      return ExportFrameRequest(
        jobId = json.getString("job_id"),
        sourceHash = json.getString("source_sha256"),
        sourceName = json.getString("source_name"),
        raw = json.getBoolean("raw"),
        edit = edit,
        options = ExportOptions(
          options.getString("format"),
          options.getInt("resolution"),
          options.getString("color_space"),
          options.getInt("jpeg_quality"),
          options.getBoolean("keep_capture"),
          options.getBoolean("keep_location"),
          options.getBoolean("correct_lens"),
        ),
        decoderIdentity = json.getString("decoder"),
        rendererIdentity = json.getString("renderer"),
        realisation = if (json.has("film_seed")) {
          // Once film_seed is present, print_seed is required too, and getLong throws if it is
          // missing.
          ExportRealisation(json.getLong("film_seed"), json.getLong("print_seed"))
        } else {
          // Requests without stored seeds derive the realisation from the edit.
          ExportRealisation.fresh(edit.toParams())
        },
      )
    }
  }
}
