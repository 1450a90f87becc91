/*
 * Holds one item's export inputs: key, source, evidence, requested edge and edit params;
 * storedParams defaults to params.
 */
package com.seldetix.android.data.export

import com.seldetix.android.core.model.EditSnapshot
import com.seldetix.android.core.model.SourceEvidence
import com.seldetix.android.core.model.TableSource

data class TableExportInput(
    val key: String,
    val source: TableSource,
    val params: EditSnapshot?,
    val evidence: SourceEvidence,
    val requestedEdge: Int,
    val storedParams: EditSnapshot? = params
)
