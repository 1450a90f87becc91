/*
 * Reasons applyTo returns null params instead of applying a template.
 */
package com.seldetix.android.core.model

enum class EditTransferProblem {
    UNKNOWN_FILM, UNKNOWN_PAPER, NO_COMPATIBLE_PAPER, INCOMPATIBLE_MATERIAL,
}
