/*
 * Stores export recipes as a bare JSON array in filesDir. load falls back to DEFAULTS when the
 * file is absent or any element fails to parse. save replaces the whole list through an atomic
 * write.
 */
package com.seldetix.android.data.local

import android.content.Context
import android.util.AtomicFile
import com.seldetix.android.core.model.ExportRecipe
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object RecipeStore {
    private const val FILE = "recipes.json"
    val DEFAULTS = listOf(
        ExportRecipe("sRGB JPEG 2048", "JPEG", 2048, "sRGB"),
        ExportRecipe("sRGB JPEG 全尺寸", "JPEG", 0, "sRGB"),
        ExportRecipe("Display P3 TIFF 全尺寸", "TIFF", 0, "Display P3"),
        ExportRecipe("sRGB PNG 2048", "PNG", 2048, "sRGB")
    )
    fun load(context: Context): List<ExportRecipe> {
        val file = File(context.filesDir, FILE); if (!file.exists()) return DEFAULTS
        return try {
            val array = JSONArray(file.readText())
            (0 until array.length()).map { array.getJSONObject(it).run {
                // A missing name, format, res or color_space throws, and the whole list reverts to
                // DEFAULTS. The optional fields default to quality 95, keep capture true and keep
                // location false.
                ExportRecipe(getString("name"), getString("format"), getInt("res"), getString("color_space"),
                    optInt("jpeg_quality", 95), optBoolean("keep_capture", true), optBoolean("keep_location", false)) } }
        } catch (_: Exception) { DEFAULTS }
    }

    fun save(context: Context, recipes: List<ExportRecipe>) {
        val array = JSONArray(); recipes.forEach { array.put(JSONObject()
            .put("name", it.name).put("format", it.format).put("res", it.res)
            .put("color_space", it.colorSpace).put("jpeg_quality", it.jpegQuality)
            .put("keep_capture", it.keepCapture).put("keep_location", it.keepLocation)) }
        // Errors are swallowed. AtomicFile keeps the previously saved file if writing fails midway.
        val store = AtomicFile(File(context.filesDir, FILE))
        // If startWrite throws, save returns silently and the previous file stays as it was.
        val output = runCatching { store.startWrite() }.getOrNull() ?: return
        // Kotlin's toByteArray encodes as UTF-8 by default, which matches the readText call used
        // in load.
        try { output.write(array.toString().toByteArray()); store.finishWrite(output) }
        catch (_: Exception) { store.failWrite(output) }
    }
}
