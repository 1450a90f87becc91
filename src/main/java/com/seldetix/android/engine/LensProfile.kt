package com.seldetix.android.engine

/**
 * Un perfil de objetivo: distorsión, aberración cromática lateral y viñeteado.
 */
data class LensProfile(
    val maker: String,
    val model: String,
    val crop: Float,
    val focal: Float,
    val distModel: String,
    val distTerms: FloatArray,      // [a,b,c]
    val tcaVr: Float,
    val tcaVb: Float,
    val vigK: FloatArray            // [k1,k2,k3]
)
