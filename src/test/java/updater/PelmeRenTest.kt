/*
 * Checks that PelmeRen, run as a worker against TestServers, sends lines appended to wtlog.txt to
 * the log receiver in one POST, at a path built from the stored backofficeLayer and terminalId.
 */
package updater

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import org.bson.Document
import pelmeRen.PelmeRen
import updater.TestServers.logFile
import updater.TestServers.posts
import updater.TestServers.runWorker
import updater.TestServers.until
import updater.utils.database.DatabaseManager

class PelmeRenTest {
    @BeforeTest
    fun reset() = TestServers.reset()

    @Test
    fun `lines added to wtlog are posted once each to the terminal's address`() {
        DatabaseManager().mongoDatabase.getCollection("applicationSettings")
            .insertOne(Document("backofficeLayer", "layer7").append("terminalId", "T-42"))
        // These three lines are in the file before the worker starts, and the expected post leaves
        // them out.
        logFile.writeText("old 1\nold 2\nold 3\n")
        val added = (1..15).map { "a$it" }

        runWorker({ PelmeRen().check() }) {
            // The pause lets the worker start and see the old lines before the append.
            delay(3000)
            logFile.appendText(added.joinToString("") { "$it\n" })
            until { posts.isNotEmpty() }
        }

        // Exactly one post is expected, and its body is the 15 added lines joined by newlines with
        // no trailing newline.
        assertEquals(listOf("/logs/layer7/T-42" to added.joinToString("\n")), posts)
    }
}
