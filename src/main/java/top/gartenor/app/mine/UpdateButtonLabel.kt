/*
 * Renders the update button's text, switching to a downloading label while the update state
 * captured at construction reports a download in progress.
 */
package top.gartenor.app.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import top.gartenor.app.update.UpdateUiState

private class UpdateButtonLabel(private val updateState: UpdateUiState) {
    @Composable
    fun invoke(scope: RowScope) {
        Text(if (updateState.downloading) "下载中…" else "立即更新")
    }
}
