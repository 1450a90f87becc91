/*
 * Pairs a legacy key string with its SourceEvidence value.
 */
package com.seldetix.android.core.model

data class LegacySourceBinding(
  val legacyKey: String,
  val source: SourceEvidence,
)
