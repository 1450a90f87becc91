/*
 * Enumerates the four availability states a source can report.
 */
package com.seldetix.android.core.model

enum class SourceAvailability { AVAILABLE, MISSING, PERMISSION_DENIED, UNAVAILABLE }
