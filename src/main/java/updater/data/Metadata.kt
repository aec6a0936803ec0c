/*
 * Holds a file's version and md5, plus a FileState that can change and defaults to NEW.
 */
package updater.data

data class Metadata(
        var state: FileState = FileState.NEW,
        val version: String,
        val md5: String
)
