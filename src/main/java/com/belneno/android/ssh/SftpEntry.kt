/*
 * One listed remote file or directory with its size and modification time.
 */
package com.belneno.android.ssh

data class SftpEntry(
    val name: String,
    val path: String,
    val directory: Boolean,
    val size: Long,
    val modifiedAt: Long
)
