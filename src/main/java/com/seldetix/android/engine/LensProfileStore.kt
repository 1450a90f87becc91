package com.seldetix.android.engine

import android.content.Context
import org.json.JSONArray
import kotlin.math.abs

/** Catálogo de lens_profiles.json + emparejado con los metadatos de la cámara. */
object LensProfileStore {

    /**
     * Cached after the first call, even when empty, so a failed parse is not retried.
     */
    private var profiles: List<LensProfile>? = null

    fun load(context: Context): List<LensProfile> {
        profiles?.let { return it }
        val list = try {
            val text = context.assets.open("engine/lens_profiles.json")
                .use { String(it.readBytes()) }
            val arr = JSONArray(text)
            (0 until arr.length()).map { index ->
                val j = arr.getJSONObject(index)
                val terms = j.getJSONArray("dist_terms")
                val t = FloatArray(3)
                // Missing distortion terms stay 0 and any beyond the third are ignored.
                for (i in 0 until minOf(terms.length(), 3)) t[i] = terms.getDouble(i).toFloat()
                // vig_k needs at least three entries, or the whole parse fails.
                val vig = j.getJSONArray("vig_k")
                LensProfile(
                    maker = j.optString("maker", ""),
                    model = j.optString("model", ""),
                    crop = j.optDouble("crop", 1.0).toFloat(),
                    focal = j.optDouble("focal", 50.0).toFloat(),
                    distModel = j.optString("dist_model", ""),
                    distTerms = t,
                    tcaVr = j.optDouble("tca_vr", 1.0).toFloat(),
                    tcaVb = j.optDouble("tca_vb", 1.0).toFloat(),
                    vigK = floatArrayOf(
                        vig.getDouble(0).toFloat(), vig.getDouble(1).toFloat(), vig.getDouble(2).toFloat()
                    )
                )
            }
        } catch (e: Exception) {
            // One malformed entry empties the whole catalogue, not just that entry.
            emptyList()
        }
        profiles = list
        return list
    }

    /**
     * Busca el perfil para el objetivo indicado. El modelo del perfil y el de
     * la lente (solo letras y dígitos, en minúsculas) deben contenerse uno en
     * otro, igual que el fabricante si se conoce; entre los candidatos gana el
     * de distancia focal más cercana.
     */
    fun match(make: String, lens: String, focal: Float): LensProfile? {
        // Returns null until load has been called.
        val profs = profiles ?: return null
        if (lens.isBlank()) return null
        val normLens = lens.normalize()
        val normMake = make.normalize()
        val candidates = profs.filter { p ->
            val model = p.model.normalize()
            // An empty model would be contained in every lens name, so it is skipped. Example: "EF
            // 50mm f/1.8" normalizes to "ef50mmf18".
            if (model.isEmpty() || !(normLens.contains(model) || model.contains(normLens))) return@filter false
            val pmake = p.maker.normalize()
            // A blank make accepts any maker, and a profile with a blank maker matches any make.
            normMake.isBlank() || pmake.contains(normMake) || normMake.contains(pmake)
        }
        // Example: focal 35 with profiles at 24 and 50 picks 24, since 11 is less than 15. Ties
        // keep catalogue order.
        return candidates.minByOrNull { abs(it.focal - focal) }
    }

    private fun String.normalize(): String =
        lowercase().filter { it.isLetterOrDigit() }
}
