/*
 * Installs a given version: it records the version as the updater state, stops the running
 * process, waits for the terminal to go down, removes earlier versions, stores the bytes gathered
 * from the database, and starts the process again.
 */
package updater.listeners

import io.ktor.http.HttpStatusCode
import updater.Updater
import updater.data.FileWrapper
import updater.utils.WebClient
import updater.utils.database.DatabaseManager
import updater.utils.system.StorageManager
import updater.utils.system.SystemExecutor

class VersionsHandler {
    private val databaseManager = DatabaseManager()
    private val storageManager = StorageManager()
    private val systemExecutor = SystemExecutor()
    private val webClient = WebClient()

    suspend fun changeCurrentExecutableFile(file: FileWrapper) {
        databaseManager.actualizeUpdaterState(file.metadata.version)
        systemExecutor.kill()
        // Blocks here so that old versions are removed only after the terminal has stopped
        // answering OK.
        terminalStateCheckerLoop()
        storageManager.removePreviousVersions()
        storageManager.place(databaseManager.gather(file.metadata.version).readBytes())
        systemExecutor.start()
        Updater.logger.warn { "New version was installed" }
    }


    // Polls the terminal until it stops answering with OK or the request fails
    private suspend fun terminalStateCheckerLoop(){
        var state = true
        while (state) {
            try {
                val status = webClient.webTerminalStateCheck().status
                if (status != HttpStatusCode.OK) {
                    state = false
                }
            } catch (throwable: Throwable) {
                state = false
            }
        }
    }
}
