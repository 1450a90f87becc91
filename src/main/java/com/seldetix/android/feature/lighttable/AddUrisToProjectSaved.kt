/*
 * Builds a suspend action that saves the expected project under its unchanged name, with the
 * additions appended after its existing scene items, and returns what the store's save gives back.
 */
package com.seldetix.android.feature.lighttable

import com.seldetix.android.core.model.LightTableProject
import com.seldetix.android.core.model.TablePlacement

/**
 * The store is closed by use once save returns or throws.
 */
class AddUrisToProjectSaved(
    private val controller: LightTableProjectsController,
    private val expected: LightTableProject,
    private val additions: List<TablePlacement>,
    val invoke: suspend () -> LightTableProject = {
        controller.store().use { store ->
            store.save(
                expected,
                expected.name,
                expected.scene.copy(items = expected.scene.items + additions),
            )
        }
    },
)
