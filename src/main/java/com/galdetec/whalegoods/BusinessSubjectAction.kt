package com.galdetec.whalegoods

import com.galdetec.apps.sdk.ShopSubject

/**
 * Always passes BUSINESS to onSubject, even when it is already selected.
 */
private class BusinessSubjectAction(val onSubject: (ShopSubject) -> Unit) : () -> Unit {
    override fun invoke() { onSubject(ShopSubject.BUSINESS) }
}
