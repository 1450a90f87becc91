package com.seldetix.android

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.seldetix.android.data.local.EditStore
import com.seldetix.android.feature.editor.EditorViewModel
import org.junit.rules.ExternalResource

/**
 * Makes EditorViewModels as the activity's viewModels() does and clears them after the test, so
 * no engine, loop or database outlives it into the next test of the same JVM.
 */
class ViewModelRule : ExternalResource() {
    private val stores = mutableListOf<ViewModelStore>()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    fun create(): EditorViewModel {
        val store = ViewModelStore().also { stores += it }
        return ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[EditorViewModel::class.java]
    }

    override fun after() {
        stores.forEach(ViewModelStore::clear)
        EditStore.closeForTests(app)
    }
}
