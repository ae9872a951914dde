/*
 * Lists the directory named by the path state at call time. Any exception from the listing becomes
 * a failed Result instead of propagating.
 */
package com.belneno.android

import androidx.compose.runtime.MutableState

import com.belneno.android.ssh.SftpEntry
import com.belneno.android.ssh.SftpService

import kotlinx.coroutines.CoroutineScope

internal class SftpListLoader(
    private val service: SftpService,
    private val pathState: MutableState<String>
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<List<SftpEntry>> =
        runCatching { service.list(pathState.value) }
}
