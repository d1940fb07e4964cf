/*
 * Maps a product to its id, widened to Any?.
 */
package com.galdetec.whalegoods

import com.galdetec.apps.sdk.Product

private object ProductIdSelector : (Product) -> Any? {
    override fun invoke(product: Product): Any? = product.id
}
