/*
 * Mixes each output channel from weighted source channels, as a three-by-three matrix of identity
 * plus percentage contributions. The matrix is flattened once at construction and shared by apply,
 * which transforms a pixel in place, and uniforms, which exports the same weights after an enabled
 * flag. toJson and fromJson round-trip one nested object per output.
 */
package com.seldetix.android.core.color

import org.json.JSONObject

/** Channel mixer: each output channel is a weighted contribution from red, green and blue. */
data class ChannelMixer(
    val red: MixerRow = MixerRow(),
    val green: MixerRow = MixerRow(),
    val blue: MixerRow = MixerRow()
) {
    val isNeutral = red.isNeutral && green.isNeutral && blue.isNeutral
    /**
     * Row-major by output, with index i mapping to output entries[i / 3] and source entries[i %
     * 3]. A contribution of 50 adds 0.5 to its weight, and -100 on the diagonal cancels the
     * identity to 0.
     */
    private val matrix = FloatArray(9) { i ->
        val output = MixerChannel.entries[i / 3]
        val source = MixerChannel.entries[i % 3]
        val identity = if (output == source) 1f else 0f
        identity + get(output).get(source) / 100f
    }
    operator fun get(output: MixerChannel) = when (output) {
        MixerChannel.RED   -> red
        MixerChannel.GREEN -> green
        MixerChannel.BLUE  -> blue
    }
    fun with(output: MixerChannel, row: MixerRow) = when (output) {
        MixerChannel.RED   -> copy(red = row)
        MixerChannel.GREEN -> copy(green = row)
        MixerChannel.BLUE  -> copy(blue = row)
    }
    /**
     * Ten floats: a 0/1 enabled flag, then the nine weights.
     */
    fun uniforms(): FloatArray = floatArrayOf(if (isNeutral) 0f else 1f, *matrix)
    fun apply(rgb: FloatArray) {
        if (isNeutral) return
        // The inputs are copied first because every output reads all three, so writing rgb[0]
        // early would feed mixed red into green and blue.
        val r = rgb[0]
        val g = rgb[1]
        val b = rgb[2]
        rgb[0] = matrix[0] * r + matrix[1] * g + matrix[2] * b
        rgb[1] = matrix[3] * r + matrix[4] * g + matrix[5] * b
        rgb[2] = matrix[6] * r + matrix[7] * g + matrix[8] * b
    }

    fun toJson(): JSONObject = JSONObject().put("version", 1).also { json ->
        MixerChannel.entries.forEach { output ->
            json.put(output.key, JSONObject().also { source ->
                MixerChannel.entries.forEach { input -> source.put(input.key, get(output)[input]) }
            })
        }
    }

    companion object {
        val IDENTITY = ChannelMixer()

        fun fromJson(json: JSONObject): ChannelMixer {
            val version = json.get("version")
            // Only a numeric version equal to 1 passes, so a string "1" is rejected, and a missing
            // key makes get throw.
            require(version is Number && json.getDouble("version") == 1.0) { "Unsupported channel mixer version" }
            return ChannelMixer(
                rowFromJson(json, MixerChannel.RED),
                rowFromJson(json, MixerChannel.GREEN),
                rowFromJson(json, MixerChannel.BLUE)
            )
        }

        private fun rowFromJson(json: JSONObject, channel: MixerChannel): MixerRow {
            val row = json.getJSONObject(channel.key)
            fun value(source: MixerChannel): Float {
                val number = row.get(source.key)
                require(number is Number) { "Invalid channel contribution" }
                val contribution = number.toDouble()
                // Contributions must be finite and within -100 to 100, or an
                // IllegalArgumentException is thrown.
                require(contribution.isFinite() && contribution in -100.0..100.0) { "Invalid channel contribution" }
                return contribution.toFloat()
            }
            return MixerRow(
                red = value(MixerChannel.RED),
                green = value(MixerChannel.GREEN),
                blue = value(MixerChannel.BLUE)
            )
        }
    }
}
