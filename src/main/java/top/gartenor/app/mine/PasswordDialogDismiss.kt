/*
 * Wraps a Boolean MutableState as a () -> Unit callback that sets it false.
 */
package top.gartenor.app.mine

import androidx.compose.runtime.MutableState

/** 关闭密码对话框：把对应标志置为 false。 */
internal class PasswordDialogDismiss(
    private val passwordDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { passwordDialog.value = false }
}
