/*
 * Lists the five states that a migration record can carry.
 */
package com.seldetix.android.core.model

enum class MigrationState { MIGRATED, PENDING_SOURCE, AMBIGUOUS, INVALID, SOURCE_CHANGED }
