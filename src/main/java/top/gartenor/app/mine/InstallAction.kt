/*
 * Forwards a click to the update view model's installClicked, passing along the captured Context.
 */
package top.gartenor.app.mine

import android.content.Context
import top.gartenor.app.update.ZgUpdateViewModel

private class InstallAction(
    private val updateVm: ZgUpdateViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        updateVm.installClicked(context)
    }
}
