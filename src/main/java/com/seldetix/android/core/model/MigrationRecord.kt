/*
 * Pairs a legacy key with its migration state, payload SHA-256 string and optional variant id.
 */
package com.seldetix.android.core.model

data class MigrationRecord(val legacyKey: String, val state: MigrationState,
    val payloadSha256: String, val variantId: String?)
