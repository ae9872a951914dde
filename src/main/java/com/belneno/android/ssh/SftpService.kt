/*
 * Wraps remote file operations over SFTP, passing each one as a block to connection.withSftp.
 * Listings come back with directories first, then names in case-insensitive order. Resumable
 * transfers pick a restart offset from the partial file's size. They then attach a progress
 * listener to the client's file transfer for the length of the call and remove it afterwards.
 * Reading goes through a temporary file in the app cache.
 */
package com.belneno.android.ssh

import android.content.Context
import java.io.File
import java.io.IOException

import net.schmizz.sshj.common.StreamCopier
import net.schmizz.sshj.sftp.SFTPClient
import net.schmizz.sshj.xfer.TransferListener

class SftpService(private val connection: SshConnection) {

    /**
     * Sorting descending on the Boolean puts directories before files, and lowercasing makes
     * "a.txt" come before "B.txt".
     */
    @Throws(IOException::class)
    fun list(path: String): List<SftpEntry> = connection.withSftp { sftp ->
        sftp.ls(path).map { entry ->
            SftpEntry(
                name = entry.name,
                path = entry.path,
                directory = entry.isDirectory,
                size = entry.attributes.size,
                modifiedAt = entry.attributes.mtime
            )
        }.sortedWith(compareByDescending<SftpEntry> { it.directory }.thenBy { it.name.lowercase() })
    }

    @Throws(IOException::class)
    fun upload(localFile: File, remotePath: String) = connection.withSftp { sftp ->
        sftp.put(localFile.absolutePath, remotePath)
    }

    @Throws(IOException::class)
    fun download(remotePath: String, localFile: File) = connection.withSftp { sftp ->
        sftp.get(remotePath, localFile.absolutePath)
    }

    /**
     * Reads a remote file through a temporary copy in the cache; any failure becomes a failed Result.
     */
    fun read(context: Context, remotePath: String): Result<ByteArray> = runCatching {
        val file = File.createTempFile("belneno-read-", ".tmp", context.cacheDir)
        try {
            download(remotePath, file)
            file.readBytes()
        } finally {
            // The finally block deletes the temporary copy whether the download or the read
            // succeeded or threw.
            file.delete()
        }
    }

    /**
     * A missing remote file gives size 0. For example, with a 1000-byte local file and 400 remote
     * bytes, the upload restarts at 400; with 0 or 1000 remote bytes it restarts at 0.
     */
    @Throws(IOException::class)
    fun uploadResumable(
        localFile: File,
        remotePath: String,
        onProgress: (Long, Long) -> Unit
    ) = connection.withSftp { sftp ->
        val remoteSize = sftp.statExistence(remotePath)?.size ?: 0L
        // Resume only from a partial remote file that is smaller than the local one
        val offset = remoteSize.takeIf { it in 1..<localFile.length() } ?: 0L
        withTransferListener(sftp, localFile.length(), offset, onProgress) {
            sftp.put(localFile.absolutePath, remotePath, offset)
        }
    }

    /**
     * If total is 0, the range 1..<0 is empty, so the offset stays 0.
     */
    @Throws(IOException::class)
    fun downloadResumable(
        remotePath: String,
        localFile: File,
        onProgress: (Long, Long) -> Unit
    ) = connection.withSftp { sftp ->
        val total = sftp.stat(remotePath).size
        // Resume only from a partial local file that is smaller than the remote one
        val offset = localFile.takeIf { it.exists() }?.length()?.takeIf { it in 1..<total } ?: 0L
        withTransferListener(sftp, total, offset, onProgress) {
            sftp.get(remotePath, localFile.absolutePath, offset)
        }
    }

    @Throws(IOException::class)
    fun createDirectory(remotePath: String) = connection.withSftp { sftp ->
        sftp.mkdirs(remotePath)
    }

    @Throws(IOException::class)
    fun delete(remotePath: String, directory: Boolean) = connection.withSftp { sftp ->
        if (directory) sftp.rmdir(remotePath) else sftp.rm(remotePath)
    }

    @Throws(IOException::class)
    fun rename(from: String, to: String) = connection.withSftp { sftp ->
        sftp.rename(from, to)
    }

    /**
     * Progress is offset plus bytes sent in this call, capped at total. With offset 400, 700 bytes
     * transferred and total 1000, it reports 1000.
     */
    private fun <T> withTransferListener(
        sftp: SFTPClient,
        total: Long,
        offset: Long,
        onProgress: (Long, Long) -> Unit,
        action: () -> T
    ): T {
        sftp.fileTransfer.transferListener = object : TransferListener {
            // Returning the same listener sends nested entries' progress to the same callback.
            override fun directory(name: String): TransferListener = this

            override fun file(name: String, fileSize: Long): StreamCopier.Listener {
                return StreamCopier.Listener { transferred ->
                    onProgress((offset + transferred).coerceAtMost(total), total)
                }
            }
        }
        return try {
            // Reporting the offset first shows a resumed position before any bytes move.
            onProgress(offset, total)
            action()
        } finally {
            // Clearing in finally keeps this call's callback from staying attached to the client
            // after success or failure.
            sftp.fileTransfer.transferListener = null
        }
    }
}
