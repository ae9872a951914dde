/*
 * Adapts an item-based content-type function to index lookups over the session list.
 */
package com.belneno.android

class SessionItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<SshSession>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
