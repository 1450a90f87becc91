/*
 * Converts a colour temperature and tint into chromaticity and then into camera gain multipliers.
 * temperatureTintToXy interpolates the table by reciprocal temperature, shifts the point by tint
 * along the blended slope direction and writes x and y into the caller's array; multipliersFor
 * runs that white through the camera matrix and normalizes the gains to green.
 */
package com.seldetix.android.engine

import kotlin.math.sqrt

/**
 * Daylight-locus table: CCT/tint → CIE xy → multipliers.
 * xy is converted to XYZ with Y=1 (X=x/y, Z=(1-x-y)/y), and the multipliers
 * come from the camera colour matrix applied to that white.
 */
object CameraWhiteBalance {
    /**
     * Tint is divided by this, so tint 30 yields a shift of -0.01 in uv.
     */
    private const val TINT_SCALE = -3000.0

    private data class Ruvt(val r: Double, val u: Double, val v: Double, val t: Double)

    private val table = arrayOf(
        Ruvt(0.0, 0.18006, 0.26352, -0.24341),
        Ruvt(10.0, 0.18066, 0.26589, -0.25479),
        Ruvt(20.0, 0.18133, 0.26846, -0.26876),
        Ruvt(30.0, 0.18208, 0.27119, -0.28539),
        Ruvt(40.0, 0.18293, 0.27407, -0.30470),
        Ruvt(50.0, 0.18388, 0.27709, -0.32675),
        Ruvt(60.0, 0.18494, 0.28021, -0.35156),
        Ruvt(70.0, 0.18611, 0.28342, -0.37915),
        Ruvt(80.0, 0.18740, 0.28668, -0.40955),
        Ruvt(90.0, 0.18880, 0.28997, -0.44278),
        Ruvt(100.0, 0.19032, 0.29326, -0.47888),
        Ruvt(125.0, 0.19462, 0.30141, -0.58204),
        Ruvt(150.0, 0.19962, 0.30921, -0.70471),
        Ruvt(175.0, 0.20525, 0.31647, -0.84901),
        Ruvt(200.0, 0.21142, 0.32312, -1.01820),
        Ruvt(225.0, 0.21807, 0.32909, -1.21680),
        Ruvt(250.0, 0.22511, 0.33439, -1.45120),
        Ruvt(275.0, 0.23247, 0.33904, -1.72980),
        Ruvt(300.0, 0.24010, 0.34308, -2.06370),
        Ruvt(325.0, 0.24702, 0.34655, -2.46810),
        Ruvt(350.0, 0.25591, 0.34951, -2.96410),
        Ruvt(375.0, 0.26400, 0.35200, -3.58140),
        Ruvt(400.0, 0.27218, 0.35407, -4.36330),
        Ruvt(425.0, 0.28039, 0.35577, -5.37620),
        Ruvt(450.0, 0.28863, 0.35714, -6.72620),
        Ruvt(475.0, 0.29685, 0.35823, -8.59550),
        Ruvt(500.0, 0.30505, 0.35907, -11.32400),
        Ruvt(525.0, 0.31320, 0.35968, -15.62800),
        Ruvt(550.0, 0.32129, 0.36011, -23.32500),
        Ruvt(575.0, 0.32931, 0.36038, -40.77000),
        Ruvt(600.0, 0.33724, 0.36051, -116.45000),
    )

    fun temperatureTintToXy(temperature: Double, tint: Double, out: DoubleArray) {
        // The clamp keeps r between about 20 and 588, inside the table's 0..600 span, so the
        // chosen segment always has f in 0..1.
        val r = (1_000_000.0 / temperature.coerceIn(1_700.0, 50_000.0))
        val shift = tint / TINT_SCALE
        for (i in 0 until 30) {
            if (r < table[i + 1].r || i == 29) {
                val lo = table[i]
                val hi = table[i + 1]
                // f weights the lower row: r = 55 between rows 50 and 60 gives f = 0.5.
                val f = (hi.r - r) / (hi.r - lo.r)
                val u = lo.u * f + hi.u * (1.0 - f)
                val v = lo.v * f + hi.v * (1.0 - f)
                // Each slope t becomes the unit vector (1, t)/sqrt(1+t²); the blended vector is
                // renormalized by l before the shift.
                val d1 = 1.0 / sqrt((lo.t).let { it * it + 1.0 })
                val d2 = 1.0 / sqrt((hi.t).let { it * it + 1.0 })
                val du = d1 * f + d2 * (1.0 - f)
                val dv = lo.t * d1 * f + hi.t * d2 * (1.0 - f)
                val l = sqrt(du * du + dv * dv)
                val uu = u + (shift * du / l)
                val vv = v + (shift * dv / l)
                val w = 4.0 * vv
                // Converts uv to xy: x = 1.5u/o and y = v/o.
                val o = uu - w + 2.0
                out[0] = 1.5 * uu / o
                out[1] = vv / o
                return
            }
        }
    }

    fun multipliersFor(camXyz: FloatArray, temperature: Float, tint: Float, out: FloatArray): Boolean {
        val xy = DoubleArray(2)
        temperatureTintToXy(temperature.toDouble(), tint.toDouble(), xy)
        val wbCam = doubleArrayOf(xy[0] / xy[1], 1.0, (1.0 - xy[0] - xy[1]) / xy[1])
        // camXyz is read as a row-major 3x3 matrix.
        val camWb = DoubleArray(3) { i ->
            camXyz[i * 3] * wbCam[0] + camXyz[i * 3 + 1] * wbCam[1] + camXyz[i * 3 + 2] * wbCam[2]
        }
        // Written as a negated positive test so NaN responses also fail; on false, out is left
        // unchanged.
        if (!(camWb[0] > 0.0 && camWb[1] > 0.0 && camWb[2] > 0.0)) return false
        // Gains are green over each channel: responses 0.5, 1.0, 0.8 give 2.0, 1, 1.25.
        out[0] = (camWb[1] / camWb[0]).toFloat()
        out[1] = 1.0f
        out[2] = (camWb[1] / camWb[2]).toFloat()
        out[3] = 1.0f
        return true
    }
}
