/*
 * Reclaims cache space by deleting day-old leftovers chosen by filename: loose top-level scratch
 * files, table-export folders whose entries are all aged source PNGs, and aged share previews
 * under lighttable. Every candidate must sit directly in its expected parent after
 * canonicalization. The sizes of files actually deleted are summed into the returned count.
 */
package com.seldetix.android.data.cache

import java.io.File
import java.io.IOException

internal object CacheMaintenance {
    private val scratch = Regex(
        "(?:raw_(?:input|export|preview)_.+\\.raw|" +
            "export_[0-9]+\\.(?:jpg|png)|export-fd-[0-9]+\\.tmp)",
    )

    private val tableFolder = Regex("table-export-[0-9]+")
    private val tableSource = Regex("source-[0-9]+\\.png")
    private val sharePreview = Regex("Theia-viewing-[0-9]+\\.png")

    private const val SCRATCH_AGE: Long = 24L * 60L * 60L * 1000L

    /// Deletes only files older than one day, selected from the owned cache root by
    /// filename shape. Returns the number of bytes reclaimed.
    @Throws(IOException::class)
    fun pruneStale(cache: File, now: Long = System.currentTimeMillis()): Long {
        if (!cache.isDirectory) return 0
        val root = cache.canonicalFile
        var reclaimed = 0L
        for (child in root.listFiles().orEmpty()) {
            // Comparing canonical parents skips entries whose resolved path leaves the root, such
            // as symbolic links pointing elsewhere.
            if (!child.isOwned(root) || !child.hasAged(now)) continue
            if (child.isFile && scratch.matches(child.name)) reclaimed += child.removeFile()
            if (child.isDirectory && tableFolder.matches(child.name)) {
                val files = child.listFiles().orEmpty()
                val fixed = files.all { file ->
                    file.isFile &&
                        file.hasAged(now) &&
                        file.canonicalFile.parentFile == child.canonicalFile &&
                        tableSource.matches(file.name)
                }
                // A folder with any foreign or recent entry is kept whole; an empty folder passes
                // all and is simply deleted.
                if (!fixed) continue
                for (file in files) reclaimed += file.removeFile()
                child.delete()
            }
        }
        val lightTable = File(root, "lighttable")
        if (lightTable.canonicalFile.parentFile == root && lightTable.isDirectory) {
            val share = lightTable.listFiles().orEmpty().filter { file ->
                file.isFile &&
                    file.canonicalFile.parentFile == lightTable.canonicalFile &&
                    sharePreview.matches(file.name) &&
                    file.hasAged(now)
            }
            for (file in share) reclaimed += file.removeFile()
        }
        return reclaimed
    }

    /**
     * A future timestamp never counts as aged; with now at 100,000,000 ms, a file modified at
     * 10,000,000 is 90,000,000 ms old, above the 86,400,000 ms limit.
     */
    private fun File.hasAged(now: Long): Boolean =
        now >= lastModified() && now - lastModified() > SCRATCH_AGE

    private fun File.isOwned(root: File): Boolean =
        canonicalFile.parentFile == root

    private fun File.removeFile(): Long {
        val bytes = length()
        // A failed delete adds nothing to the reclaimed total.
        return if (delete()) bytes else 0
    }
}
