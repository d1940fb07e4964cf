/*
 * String handler that discards its input and always returns null; it is private to this file.
 */
package com.galdetec.whalegoods

private object WhaleGoodsPageIgnoreString : (String) -> Nothing? {
    override fun invoke(it: String): Nothing? = null
}
