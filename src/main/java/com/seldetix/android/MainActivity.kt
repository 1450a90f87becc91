/*
 * Hosts the Compose UI around an activity-scoped editor view model, keeping a splash up until
 * content is ready. onCreate installs the system splash, sets the window color mode and dark
 * system bars, restores the last image URI, then picks between a custom splash and the root
 * screen. onSaveInstanceState stores that URI under the same "currentUri" key.
 */
package com.seldetix.android

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import com.seldetix.android.app.LaunchSplash
import com.seldetix.android.app.TheiaRoot
import com.seldetix.android.feature.editor.EditorViewModel
import com.seldetix.android.ui.theme.TheiaTheme
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    private val vm: EditorViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen must run before super.onCreate so the splash can take over from the
        // launch theme.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        if (resources.configuration.isScreenWideColorGamut) {
            window.colorMode = ActivityInfo.COLOR_MODE_WIDE_COLOR_GAMUT
        }
        // Fades and slightly enlarges the system splash over 190 ms, and removes its view only
        // when the animation ends.
        splashScreen.setOnExitAnimationListener { splashView ->
            splashView.view.animate()
                .alpha(0f)
                .scaleX(1.035f)
                .scaleY(1.035f)
                .setDuration(190)
                .withEndAction { splashView.remove() }
                .start()
        }

        // 暗化系统栏
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.rgb(21, 21, 21)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        vm.restoreUri(savedInstanceState?.getString("currentUri"))

        setContent {
            TheiaTheme {
                var minimumSplashElapsed by remember { mutableStateOf(false) }
                LaunchedEffect(Unit) {
                    delay(1200)
                    minimumSplashElapsed = true
                }
                // An error shows the root at once. Otherwise the custom splash stays until 1200 ms
                // have passed and the engine is not still loading. At 1200 ms, with the engine
                // null and busy true, the splash remains.
                if (vm.errorMessage != null || (minimumSplashElapsed && !(vm.engine == null && vm.busy))) {
                    TheiaRoot(vm)
                } else {
                    LaunchSplash()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores null when no URI is set, which onCreate reads back as null.
        outState.putString("currentUri", vm.currentUri?.toString())
    }
}
