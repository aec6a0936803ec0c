/*
 * Stops and starts the terminal Java process through cmd /c on Windows. Both commands rely on the
 * console window title web_terminal: start gives the new window that title, and kill ends
 * processes found by that title. Each public method logs and swallows any exception. It then
 * returns Unit in place of its usual result as Any.
 */
package updater.utils.system

import updater.Updater

/** Utility class to execute, kill and controlling the process */

class SystemExecutor {
    /**
     * /T also ends child processes of the matched ones, and /F forces them to stop.
     */
    private val killCommand = "taskkill /FI \"WindowTitle eq web_terminal\" /T /F"
    /**
     * The classpath entries are joined with ';', the Windows separator, and JarLauncher starts the
     * terminal jar. All three logging levels take the same Updater.terminalLoggLevel.
     */
    private val startCommand =
        "start \"web_terminal\" java -Dtimezone=Europe/Moscow " +
                "-cp \"${Updater.path}\\libs\\libfptr10.jar;${Updater.path}\\${Updater.terminalFileName}\" " +
                "-Djava.library.path=\"${Updater.path}\\libs\" " +
                "-Dspring.data.mongodb.uri=${Updater.mongoPath} " +
                "-Dlogging.file.name=\"${Updater.path}\\wtlog.txt\" " +
                "-Dspring.profiles.active=${Updater.terminalProfile} " +
                "-Dlogging.level.root=${Updater.terminalLoggLevel} " +
                "-Dlogging.level.ru.quickresto.terminal.web=${Updater.terminalLoggLevel} " +
                "-Dlogging.level.org.springframework.web=${Updater.terminalLoggLevel} " +
                " -Duser.dir=\"${Updater.path}\" org.springframework.boot.loader.JarLauncher"

    /**
     * waitFor blocks until taskkill exits and returns its exit code.
     */
    fun kill(): Any = try {
        command(killCommand)
            .waitFor()
    } catch (e: Throwable) {
        Updater.logger.error(e) { }
    }

    /**
     * Does not wait, so it returns the Process of cmd, which exits once start has opened the
     * separate java window.
     */
    fun start(): Any = try {
        Updater.logger.warn {
            startCommand
        }
        command(startCommand)
    } catch (e: Throwable) {
        Updater.logger.error(e) { }
    }

    private fun command(cmd: String) = ProcessBuilder()
        .command("cmd", "/c", cmd)
        .start()
}
