/*
 * Polls a log file every 30 seconds and posts any lines added since the last send to a monitoring
 * endpoint. It tracks a line position and the time of the last send, and batches small growth
 * until more than a minute has passed. Terminal and backoffice details loaded from the database
 * choose between the authorized and the unauthorized URL.
 */
package pelmeRen

import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import java.util.stream.Collectors
import kotlinx.coroutines.delay
import updater.Updater
import updater.utils.WebClient
import updater.utils.database.DatabaseManager
import updater.utils.system.StorageManager

class PelmeRen {
    private val delay: Long = 30_000

    internal val wtUpdaterLogFile: String = "${Updater.path}\\wtlog.txt"

    private val url: String? = Updater.urlForLogs

    private val defaultUrlIfUnauthorized: String = "https://monitoring.example/logs/unathorized"
    private val defaultUrlIfAuthorized: String = "https://monitoring.example/logs"

    private var backofficeLayer: String? = null
    private var terminalId: String? = null
    private var startTime = LocalDateTime.now()

    private val logs = File(wtUpdaterLogFile)

    private var currentLogLine = 0

    suspend fun check() {
        if (!DatabaseManager().checkIfApplicationSettingsIsNullOrEmpty()) {
            setTerminalInformation()
        }

        // A continue jumps to the while condition, so every path still waits 30 seconds; delay
        // always yields true, so the loop only ends when an exception escapes.
        do {
            try {
                if (!logs.exists()) {
                    Updater.logger.warn { "wtlog.txt file doesn't exists: $wtUpdaterLogFile" }
                    continue
                }

                val fileLength = StorageManager.getFileLength(logs)

                // When no position is saved yet, or the length has dropped below it, the position
                // jumps to the current length, so earlier content is never sent.
                if (currentLogLine == 0 || fileLength < currentLogLine) {
                    currentLogLine = fileLength
                }
                // toMinutes truncates, so with 5 new lines a send happens only after two full
                // minutes; 1m59s still counts as 1.
                if (fileLength - currentLogLine <= 10 && Duration.between(startTime, LocalDateTime.now()).toMinutes() <= 1) {
                    continue
                }
                currentLogLine += handleLogs()
                startTime = LocalDateTime.now()
            } catch (e: Throwable) {
                Updater.logger.warn { "Unable to send wtlog.txt" }
            }
        } while (delay(delay).let { true })
    }

    /**
     * Set corresponding terminal and backoffice layer information
     */
    private fun setTerminalInformation() {
        backofficeLayer = DatabaseManager().getBackofficeLayer() as String
        terminalId = DatabaseManager().getTerminalId() as String
    }

    private suspend fun handleLogs(): Int {
        // The first currentLogLine lines are skipped; the returned count advances the position.
        val lines: List<String> = StorageManager.getTextLinesFromFile(logs).stream().skip(currentLogLine.toLong()).collect(Collectors.toList())
        if (lines.isEmpty()) {
            Updater.logger.warn { "Terminal logfile is empty" }
            return lines.size
        }

        if (!backofficeLayer.isNullOrEmpty() && !terminalId.isNullOrEmpty()) {
            WebClient().postLogs(
                "${url.takeUnless { url.isNullOrBlank() } ?: defaultUrlIfAuthorized}/$backofficeLayer/$terminalId",
                lines.joinToString("\n")
            )
            return lines.size
        }

        // Details loaded here take effect only on the next call; this batch still goes to the
        // unauthorized URL.
        if (!DatabaseManager().checkIfApplicationSettingsIsNullOrEmpty()) {
            setTerminalInformation()
        }

        WebClient().postLogs(defaultUrlIfUnauthorized, lines.joinToString("\n"))
        return lines.size
    }
}
