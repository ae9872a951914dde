/*
 * Keeps one SshConnection per user, host and port, created on first request and disconnected when
 * closed singly or all together.
 */
package com.belneno.android.ssh

import com.belneno.android.SshSession
import java.util.concurrent.ConcurrentHashMap

class ConnectionRegistry(private val hostKeys: HostKeyStore) {
    private val connections = ConcurrentHashMap<String, SshConnection>()

    fun connection(session: SshSession): SshConnection {
        return connections.getOrPut(session.key()) {
            SshConnection(hostKeys)
        }
    }

    fun close(session: SshSession) {
        connections.remove(session.key())?.disconnect()
    }

    fun closeAll() {
        connections.values.forEach { it.disconnect() }
        connections.clear()
    }

    /**
     * Name, group and credentials are ignored, so user root, host h and port "22" give root@h:22.
     */
    private fun SshSession.key(): String = "$user@$host:$port"
}
