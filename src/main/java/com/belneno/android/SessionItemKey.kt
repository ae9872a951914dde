/*
 * Adapts an item-based key function to index lookups over the sessions.
 */
package com.belneno.android

class SessionItemKey(
    private val key: (Any) -> Any,
    private val items: List<SshSession>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
