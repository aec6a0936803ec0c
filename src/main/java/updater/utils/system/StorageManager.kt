/*
 * Writes given bytes to the file named Updater.terminalFileName inside Updater.path, and deletes
 * every file in that directory whose name contains that name. Because the deletion match includes
 * that exact file, removePreviousVersions must run before place, or the newly written file is
 * deleted too.
 */
package updater.utils.system

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.stream.Collectors
import updater.Updater

class StorageManager {
    fun place(bytes: ByteArray) {
        // Replaces any existing file of that name, and the path is joined with a Windows
        // backslash.
        FileOutputStream("${Updater.path}\\${Updater.terminalFileName}").use {
            it.write(bytes)
            it.flush()
        }
    }

    fun removePreviousVersions() {
        // Each file is deleted on its own, so an exception on one is logged and the loop moves on
        // to the rest.
        getExistingExecutableFile().forEach { element ->
            try {
                element.toFile().delete()
            } catch (e: Throwable) {
                Updater.logger.error(e) { }
            }
        }
    }

    fun getExistingExecutableFile(): List<Path> {
        // Files.list keeps a directory stream open, so use closes it. The match is a
        // case-sensitive substring check.
        return Files.list(Updater.path).use { files -> files.filter {
            it.fileName.toString().contains(Updater.terminalFileName, false)
        }.collect(Collectors.toList()) }
    }

    companion object {
        fun getTextLinesFromFile(logs: File): List<String> {
            return logs.readLines()
        }

        fun getFileLength(logs: File): Int {
            return getTextLinesFromFile(logs).size
        }
    }
}
