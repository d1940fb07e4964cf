/*
 * Stateless singleton that maps any argument, including null, to null.
 */
package com.galdetec.whalegoods

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
