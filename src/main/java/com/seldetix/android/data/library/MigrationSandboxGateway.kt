/*
 * Reads parameter JSON for a legacy key from the migrated variant or, failing that, the archive,
 * while saves only go to a variant that has already been migrated.
 */
package com.seldetix.android.data.library

import com.seldetix.android.core.model.LibraryVariant
import java.io.IOException
import java.security.NoSuchAlgorithmException

class MigrationSandboxGateway(
    private val repository: LibraryPrototypeRepository,
    private val archive: LegacyMigrationArchive
) {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun read(legacyKey: String): String? {
        repository.migratedVariant(legacyKey)?.paramsJson?.let { return it }
        // Reached when there is no migrated variant or it has no paramsJson; null means neither
        // source has the key.
        return archive.entries.firstOrNull { it.key == legacyKey }?.let(archive::payload)
    }

    fun save(legacyKey: String, expectedRevision: Long, paramsJson: String): LibraryVariant {
        val variant = checkNotNull(repository.migratedVariant(legacyKey)) { "SOURCE_NOT_MIGRATED" }
        return repository.saveVariant(variant.id, expectedRevision, paramsJson)
    }
}
