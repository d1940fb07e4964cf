/*
 * Copies each new text value into the shared state holding the new password.
 */
package top.gartenor.app.mine

import androidx.compose.runtime.MutableState

private class FreshPasswordUpdater(private val fresh: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        fresh.value = value
    }
}
