/*
 * Bastion hop details with a numeric port and a required password.
 */
package com.belneno.android.ssh

data class BastionConfig(
    val host: String,
    val user: String,
    val port: Int,
    val password: String
)
