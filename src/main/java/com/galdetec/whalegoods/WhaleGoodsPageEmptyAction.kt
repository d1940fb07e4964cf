/*
 * No-argument action that does nothing; being private, it is visible only within this file.
 */
package com.galdetec.whalegoods

private object WhaleGoodsPageEmptyAction : () -> Unit {
    override fun invoke() {}
}
