package com.belneno.android

import android.content.Context
import android.widget.Toast
import java.util.Locale

private val TEXT_EXTENSIONS = setOf(
    "txt", "md", "log", "conf", "cfg", "ini", "json", "xml", "yml", "yaml", "toml", "csv",
    "sh", "py", "js", "kt", "java", "c", "h", "properties", "env",
)

/**
 * 512 gives "512 B", 1536 gives "1.5 KB".
 */
fun Long.humanBytes(): String {
    if (this < 1024) return "$this B"
    var value = this / 1024.0
    var unit = 0
    while (value >= 1024 && unit < 3) {
        value /= 1024
        unit++
    }
    return String.format(Locale.US, "%.1f %s", value, listOf("KB", "MB", "GB", "TB")[unit])
}

fun formatBytes(bytes: Long): String = bytes.humanBytes()

/**
 * A known text extension, or a dot file such as ".bashrc".
 */
val String.isEditableSftpTextFile: Boolean
    get() = substringAfterLast('.', "").lowercase() in TEXT_EXTENSIONS ||
        (startsWith(".") && indexOf('.', 1) < 0)

fun Context.showNativeToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
