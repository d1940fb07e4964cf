/*
 * Wraps a subject callback as a no-argument action that always passes ShopSubject.BUSINESS.
 */
package com.galdetec.whalegoods

import com.galdetec.apps.sdk.ShopSubject

internal class BusinessSubjectAction(val onSubject: (ShopSubject) -> Unit) : () -> Unit {
    override fun invoke() { onSubject(ShopSubject.BUSINESS) }
}
