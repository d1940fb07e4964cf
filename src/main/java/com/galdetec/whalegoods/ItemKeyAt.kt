package com.galdetec.whalegoods

/** Resolves the stable key for the tab at a given list [position]. */
private class ItemKeyAt(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when position lies outside items; lookup happens per call.
     */
    override fun invoke(position: Int): Any = key(items[position])
}
