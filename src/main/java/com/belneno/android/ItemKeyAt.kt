/*
 * Turns a key function on items into a lookup by index, so items[index] must exist.
 */
package com.belneno.android

private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
