/*
 * Serializes JSON values to a deterministic string, with object keys sorted and no added
 * whitespace, and fingerprints such strings as the lowercase hex SHA-256 of their UTF-8 bytes. NaN
 * and infinite numbers and unsupported types throw instead of encoding.
 */
package com.seldetix.android.core.model

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal object CanonicalJson {
    fun fingerprint(encoded: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(encoded.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun encode(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") {
            "${JSONObject.quote(it)}:${encode(value.get(it))}"
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") {
            encode(value.get(it))
        }
        is Number -> {
            val decimal = value.toDouble()
            require(decimal.isFinite()) { "Non-finite parameter" }
            // The double comparison folds 0, 0.0 and -0.0 into "0", so their fingerprints match.
            if (value.toDouble() == 0.0) "0" else JSONObject.numberToString(value)
        }
        is Boolean -> value.toString()
        is String -> JSONObject.quote(value)
        else -> error("Unsupported parameter type: ${value.javaClass.simpleName}")
    }
}
