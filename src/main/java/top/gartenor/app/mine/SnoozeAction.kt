/*
 * Forwards a click to the update view model's snooze call.
 */
package top.gartenor.app.mine

import top.gartenor.app.update.ZgUpdateViewModel

private class SnoozeAction(private val updateVm: ZgUpdateViewModel) : () -> Unit {
    override fun invoke() {
        updateVm.snooze()
    }
}
