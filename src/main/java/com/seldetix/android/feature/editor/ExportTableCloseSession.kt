/*
 * Closes the export session if one was opened, and returns null when the reference holds none.
 */
package com.seldetix.android.feature.editor

import com.seldetix.android.data.export.TableExportSession
import kotlin.jvm.internal.Ref

internal suspend inline fun exportTableCloseSession(session: Ref.ObjectRef<TableExportSession?>): Unit? {
    return session.element?.close()
}
