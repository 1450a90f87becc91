/*
 * Non-fatal outcomes applyTo reports alongside successfully applied params.
 */
package com.seldetix.android.core.model

enum class EditTransferNotice {
    RAW_ONLY, PAPER_ADJUSTED, COLOR_REPLACED, CURVES_REPLACED
}
