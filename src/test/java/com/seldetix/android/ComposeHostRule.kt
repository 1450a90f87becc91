/*
 * A JUnit rule that, before each test, makes Robolectric's package manager know androidx's
 * ComponentActivity, so a compose rule can launch it.
 */
package com.seldetix.android

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * createComposeRule() starts ui-test-manifest's ComponentActivity, which the app manifest does not
 * declare, so this registers it first: use RuleChain.outerRule(ComposeHostRule()).around(rule).
 */
class ComposeHostRule : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val host = ComponentName(app, ComponentActivity::class.java)
        // addActivityIfNotPresent leaves an existing entry alone, so repeated runs in one process
        // add no duplicate.
        shadowOf(app.packageManager).addActivityIfNotPresent(host)
        // The component is registered first, then a MAIN/LAUNCHER intent filter is attached to
        // that same component.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            host,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }
}
