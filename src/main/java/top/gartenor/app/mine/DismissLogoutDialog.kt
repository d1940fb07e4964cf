/*
 * Hides the logout dialog by writing false into its shared visibility state.
 */
package top.gartenor.app.mine

import androidx.compose.runtime.MutableState

private class DismissLogoutDialog(private val logoutDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        logoutDialog.value = false
    }
}
