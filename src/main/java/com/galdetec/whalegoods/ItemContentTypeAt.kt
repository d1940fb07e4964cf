package com.galdetec.whalegoods

/** Resolves the reusable-node content type for the tab at a given list [position]. */
private class ItemContentTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * Same bounds rule: position must be within 0 until items.size.
     */
    override fun invoke(position: Int): Any? = contentType(items[position])
}
