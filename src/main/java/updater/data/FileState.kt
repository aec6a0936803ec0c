/*
 * Lists the states a stored file can be in; a new Metadata starts as NEW.
 */
package updater.data

enum class FileState {
    WANT_TO_INSTALL,
    NEW,
    ACTIVE,
    BACKUP
}
