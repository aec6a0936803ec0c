/*
 * Runs updater.UpdaterKt in a separate JVM with no system properties, and checks that it exits
 * with 0 and prints the storage.url help line.
 */
package updater

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class StartTest {
    @Test
    fun `without the required properties main logs the help text and exits 0`() {
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "-cp", System.getProperty("java.class.path"), "updater.UpdaterKt"
        ).redirectErrorStream(true).start()
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        val output = process.inputStream.readBytes().decodeToString()

        assertEquals(0, process.waitFor())
        assertContains(output, "Online storage: -Dstorage.url")
    }
}
