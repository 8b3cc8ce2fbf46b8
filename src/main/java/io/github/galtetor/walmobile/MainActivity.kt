/*
 * Hosts the Compose UI and applies the secure-screen preference to the window, both at creation
 * and whenever it changes. Launch and new intents can carry an "open" extra, which is written into
 * openTarget. AppRoot receives that flow along with the app graph taken from WaLoggerApp.
 */
package io.github.galtetor.walmobile

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import io.github.galtetor.walmobile.ui.AppRoot
import io.github.galtetor.walmobile.ui.theme.WaTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    // Destination requested through the "open" intent extra.
    val openTarget = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Skipped when state is being restored, so recreating the activity does not re-apply the
        // launch intent's target.
        if (savedInstanceState == null) intent?.getStringExtra("open")?.let { openTarget.value = it }

        val graph = (application as WaLoggerApp).graph

        // FLAG_SECURE blocks screenshots and recents thumbnails while the setting is on.
        if (graph.prefs.secureScreen.value) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

        // Follow later changes of the setting.
        lifecycleScope.launch {
            // StateFlow replays its current value first, so this also re-applies the initial
            // setting; it keeps collecting until lifecycleScope is cancelled.
            graph.prefs.secureScreen.collect { on ->
                if (on) window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }

        super.onCreate(savedInstanceState)

        setContent {
            // Infix and binds tighter than ==, so uiMode is masked first, e.g. 0x21 and 0x30 gives
            // 0x20, which is night mode.
            val darkMode = LocalConfiguration.current.uiMode and
                Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            // Keep system bar icons readable for the current theme.
            LaunchedEffect(darkMode) {
                WindowCompat.getInsetsController(window, window.decorView).apply {
                    isAppearanceLightStatusBars = !darkMode
                    isAppearanceLightNavigationBars = !darkMode
                }
            }
            WaTheme(darkMode = darkMode) { AppRoot(graph = graph, openTarget = openTarget) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Overwrites any earlier target; an intent without the extra leaves the current value
        // untouched.
        intent.getStringExtra("open")?.let { openTarget.value = it }
    }
}
