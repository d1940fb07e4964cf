package top.gartenor.app.mine

import androidx.compose.runtime.MutableState

private class NicknameInputFilter(private val value: MutableState<String>) : (String) -> Unit {
    // Input longer than 20 characters is rejected.
    override fun invoke(it: String) {
        // A rejected edit keeps the previous value rather than being cut to 20.
        if (it.length <= 20) value.value = it
    }
}
