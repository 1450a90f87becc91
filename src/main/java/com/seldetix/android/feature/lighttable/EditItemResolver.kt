/*
 * Resolves a table source to a Uri and returns it only if the derived edit source can be opened
 * for reading.
 */
package com.seldetix.android.feature.lighttable

import android.net.Uri
import com.seldetix.android.core.model.TableSource
import com.seldetix.android.data.local.EditStore
import java.io.FileNotFoundException

class EditItemResolver(
    private val controller: LightTableProjectsController,
    private val source: TableSource,
    val invoke: suspend () -> Uri = {
        val uri = Uri.parse(EditStore.resolveTableSource(controller.context, source).uri)
        // Only checks that the edit source can be opened; nothing is read from it.
        val readable = try {
            // A null descriptor counts as unreadable, and a non-null one is closed at once by use.
            controller.context.contentResolver
                .openAssetFileDescriptor(EditStore.editSourceUri(controller.context, uri), "r")
                ?.use { true } ?: false
        } catch (e: FileNotFoundException) {
            // A missing file and denied access both become false, so the check below fails with
            // TABLE_SOURCE_MISSING instead of either exception escaping.
            false
        } catch (e: SecurityException) {
            false
        }
        check(readable) { "TABLE_SOURCE_MISSING" }
        uri
    },
)
