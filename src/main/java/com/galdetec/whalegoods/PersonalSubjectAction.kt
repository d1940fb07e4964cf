/*
 * Wraps a subject callback as a no-argument action that always passes ShopSubject.PERSONAL.
 */
package com.galdetec.whalegoods

import com.galdetec.apps.sdk.ShopSubject

internal class PersonalSubjectAction(val onSubject: (ShopSubject) -> Unit) : () -> Unit {
    override fun invoke() { onSubject(ShopSubject.PERSONAL) }
}
