package com.belneno.android

/**
 * A named command that the terminal sends to the shell with a newline.
 */
data class CommandSnippet(val name: String, val command: String)
