/*
 * No-argument action whose invoke does nothing; it is visible only within this file.
 */
package com.galdetec.whalegoods

private object WhaleGoodsContentEmptyAction : () -> Unit {
    override fun invoke() {}
}
