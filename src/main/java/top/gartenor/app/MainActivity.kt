package top.gartenor.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import top.gartenor.app.auth.ZgAuthGate
import top.gartenor.app.auth.ZgAuthManager
import top.gartenor.app.update.ZgUpdateViewModel

class MainActivity : ComponentActivity() {

    /**
     * viewModels() keeps this instance across configuration changes, so update state outlives
     * activity recreation.
     */
    private val updateVm: ZgUpdateViewModel by viewModels()

    override fun onResume() {
        super.onResume()
        // Called on every return to the foreground, including right after creation.
        updateVm.onForegroundResumed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Made before setContent: its restored user is then written outside the first composition's
        // snapshot, whose later apply would undo a start-up check that already ended the session.
        val authManager = ZgAuthManager.get(this)
        setContent {
            ZgAuthGate(
                authManager = authManager,
                onExit = { finish() },
            ) {
                WhaleHomeShell(
                    dark = isSystemInDarkTheme(),
                    updateVm = updateVm,
                )
            }
        }
    }
}
