/*
 * Polls the database without end for files in the WANT_TO_INSTALL state and hands the last one
 * returned to VersionsHandler for installation, waiting Updater.mongoDelay between polls.
 */
package updater.listeners

import kotlinx.coroutines.delay
import updater.Updater
import updater.data.FileState
import updater.utils.database.DatabaseManager

class VersionsDatabaseListener {
    private val databaseManager = DatabaseManager()
    private val versionsHandler = VersionsHandler()
    /**
     * Holds the md5 of the last file handed over, so a pending file that has not changed is not
     * installed again on every poll.
     */
    private var executedFileHash: String? = null

    suspend fun listen() {
        while (true) {
            val file = databaseManager.getFileByStatus(FileState.WANT_TO_INSTALL).toList().lastOrNull()
            if (file != null && file.metadata.md5 != executedFileHash) {
                executedFileHash = file.metadata.md5
                Updater.logger.warn { "Installing new version" }
                versionsHandler.changeCurrentExecutableFile(file)
            }
            delay(Updater.mongoDelay)
        }
    }

}
