/*
 * Maps any argument to null; behaves the same as NullContentType.
 */
package com.galdetec.whalegoods

private object NullGridContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
