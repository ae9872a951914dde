/*
 * Function object that ignores its argument and returns null for every item.
 */
package com.belneno.android

object NullSessionItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
