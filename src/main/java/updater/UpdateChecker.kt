/*
 * Keeps a locally run executable in step with the highest version a remote service lists. At
 * startup it finds the file marked ACTIVE in the database, rewrites its stored bytes to disk if no
 * executable exists locally, and launches it. It then loops forever: pick the highest remote
 * version, drop it if it equals the latest application state or is already stored, download it,
 * check its MD5, and upload it with a state. The companion fields checkDelay and failerCount
 * decide how long each pass sleeps and how many failures have been counted.
 */
package updater

import kotlinx.coroutines.delay
import org.bson.types.ObjectId
import updater.Updater.Companion.checkDelay
import updater.Updater.Companion.failerCount
import updater.Updater.Companion.logger
import updater.data.FileState
import updater.data.FileWrapper
import updater.data.Version
import updater.utils.WebClient
import updater.utils.database.DatabaseManager
import updater.utils.system.StorageManager
import updater.utils.system.SystemExecutor
import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.MessageDigest

class UpdateChecker {
    private val webClient = WebClient()
    private val databaseManager = DatabaseManager()
    private val storageManager = StorageManager()
    private val systemExecutor = SystemExecutor()

    suspend fun check() {
        val activeFile = checkExistingOfActiveFile()

        activeFile?.let { file ->
            logger.warn { "Check for an existing file" }

            // Restore the executable from the database when it's missing locally
            if (!checkExistingOfExecutableFile()) {
                // The bytes are looked up by the active file's version.
                val fileData = databaseManager.gather(file.metadata.version)
                storageManager.place(fileData.readBytes())
            }

            try {
                systemExecutor.start()
            } catch (exception: Throwable) {
                // A launch failure is only logged, so the update loop below still starts.
                logger.error(exception) {}
            }
        }

        while (true) {
            try {
                logger.warn { "Checking for new version" }
                val currentVersion = checkForUpdateAvailability()
                val requestResult = currentVersion?.let {
                    webClient.download(it.version)?.also {
                        logger.warn { "File downloading finished" }
                        if (checkFileHashSum(it, currentVersion.md5)) {
                            update(it, currentVersion)
                        }
                    }
                }
                // Null means either no new version or a null download; a hash mismatch leaves the
                // bytes non-null, so the delay and counter keep their previous values.
                if (requestResult == null) {
                    setDefaultCheckDelay()
                    resetFailerCount()
                    logger.warn { "New versions currently doesn't exist" }
                }
            } catch (throwable: Throwable) {
                when {
                    // Starting from zero, four straight failures (counts 0 to 3) each get a
                    // one-minute delay; from the fifth on, failerCount stays at 4 and the default
                    // delay is used until a successful pass resets it.
                    failerCount <= 3 -> {
                        checkDelay = 60000L
                        failerCount++
                        logger.warn {
                            "Couldn't check or download new version, new delay timeout: $checkDelay, try count: $failerCount"
                        }
                    }
                    else -> {
                        logger.warn { "Default delay was set, due to connection issues" }
                        setDefaultCheckDelay()
                    }
                }
            }
            delay(checkDelay)
        }
    }

    private fun setDefaultCheckDelay() {
        // The repository.delay system property gives the delay in milliseconds; a missing or
        // non-numeric value falls back to 86400000 ms, one day.
        System.getProperty("repository.delay")?.toLongOrNull()?.also {
            checkDelay = it
        } ?: run {
            checkDelay = 86400000L
        }
    }

    private fun resetFailerCount() {
        failerCount = 0
    }

    private fun checkExistingOfActiveFile(): FileWrapper? {
        return databaseManager.getFileByStatus(FileState.ACTIVE).toList().firstOrNull()
    }

    private fun checkExistingOfExecutableFile(): Boolean {
        return storageManager.getExistingExecutableFile().isNotEmpty()
    }

    private suspend fun checkForUpdateAvailability(): Version? {
        // Versions are compared with Version.order on their version field; a null or empty list
        // gives null.
        return webClient.getExistingTerminalVersions()?.versions?.maxWithOrNull(compareBy(Version.order) { it.version })?.let {
            if (it.version != databaseManager.getLatestApplicationState().version &&
                databaseManager.getFileByVersion(it).toList().isEmpty()
            ) {
                it
            } else {
                null
            }
        }
    }

    private fun checkFileHashSum(fileBytes: ByteArray, sourceHashSum: String): Boolean {
        val digest = MessageDigest.getInstance("MD5")
        digest.update(fileBytes)
        // Signum 1 keeps the digest positive, and %032x pads with leading zeros to 32 lowercase
        // hex digits; the comparison is case-sensitive.
        val md5Hash = String.format("%032x", BigInteger(1, digest.digest()))
        return md5Hash == sourceHashSum
    }

    private fun update(fileBytes: ByteArray, version: Version): ObjectId {
        val collection = databaseManager.mongoDatabase.getCollection(DatabaseManager.fileMetadataCollection)
        setDefaultCheckDelay()
        resetFailerCount()
        logger.warn { "Saving version in database, delay timeout: $checkDelay" }
        databaseManager.markAllNewVersionsAsBackups()
        databaseManager.deleteOldBackupFiles()
        return databaseManager.upload(
            version,
            ByteArrayInputStream(fileBytes),
            when {
                // The count is read after the backup cleanup and before the upload, so an empty
                // collection gives WANT_TO_INSTALL.
                collection.countDocuments() > 0 -> FileState.NEW
                else -> FileState.WANT_TO_INSTALL
            }
        )
    }
}
