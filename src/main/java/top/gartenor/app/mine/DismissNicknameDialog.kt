/*
 * Hides the nickname dialog by writing false into its shared visibility state.
 */
package top.gartenor.app.mine

import androidx.compose.runtime.MutableState

private class DismissNicknameDialog(private val nicknameDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        nicknameDialog.value = false
    }
}
