/*
 * Turns a content-type function on items into a lookup by index over a fixed list.
 */
package com.belneno.android

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
