/*
 * Copies each new text value into the shared state holding the old password.
 */
package top.gartenor.app.mine

import androidx.compose.runtime.MutableState

private class OldPasswordUpdater(private val old: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        old.value = value
    }
}
