/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.belneno.android

internal val NoContentType: (Any?) -> Nothing? = { null }
