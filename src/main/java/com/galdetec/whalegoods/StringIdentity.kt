/*
 * Returns its string argument unchanged, typed as Any.
 */
package com.galdetec.whalegoods

private object StringIdentity : (String) -> Any {
    override fun invoke(tab: String): Any = tab
}
