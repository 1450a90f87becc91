/*
 * Holds a session id, an optional current position and its slots as pairs of strings.
 */
package com.seldetix.android.core.model

data class MigratedSession(val id: String, val currentPosition: Int?, val slots: List<Pair<String, String?>>)
