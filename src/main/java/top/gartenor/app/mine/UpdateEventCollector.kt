/*
 * Turns update events collected from a flow into user hints. A missing install permission sets a
 * hint and tries to open the unknown-source settings screen, and a toast event copies its text
 * into the hint.
 */
package top.gartenor.app.mine

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import top.gartenor.app.update.UpdateEvent
import top.gartenor.app.update.ZgUpdateInstaller

private class UpdateEventCollector(
    private val scope: CoroutineScope,
    private val hint: MutableState<String>,
    private val context: Context,
) : FlowCollector<UpdateEvent> {
    override suspend fun emit(value: UpdateEvent) {
        // Event types other than these two reach the else branch and change nothing.
        when (value) {
            UpdateEvent.NeedInstallPermission -> {
                hint.value = "请先允许安装未知来源应用"
                // Opening the settings screen may fail on some devices; that is ignored.
                runCatching { context.startActivity(ZgUpdateInstaller.unknownSourceSettingsIntent(context)) }
            }
            is UpdateEvent.Toast -> hint.value = value.text
            else -> Unit
        }
    }
}
