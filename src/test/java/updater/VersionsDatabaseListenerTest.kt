/*
 * Checks that VersionsDatabaseListener installs a stored WANT_TO_INSTALL file. It writes the file
 * as the client jar, makes it ACTIVE, moves the former ACTIVE file to BACKUP and records the
 * version as the latest application state. The test then sets the same file back to
 * WANT_TO_INSTALL and shows that the listener does not install it a second time.
 */
package updater

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.delay
import org.bson.Document
import updater.TestServers.clientJar
import updater.TestServers.one
import updater.TestServers.runWorker
import updater.TestServers.store
import updater.TestServers.storedStates
import updater.TestServers.two
import updater.TestServers.until
import updater.data.FileState
import updater.listeners.VersionsDatabaseListener
import updater.utils.database.DatabaseManager

class VersionsDatabaseListenerTest {
    @BeforeTest
    fun reset() = TestServers.reset()

    @Test
    fun `the version asked for is installed once`() {
        store("1.0.0", one, FileState.ACTIVE)
        store("2.0.0", two, FileState.WANT_TO_INSTALL)
        // The same instance runs both times, so any state it keeps between runs applies to the
        // second run.
        val listener = VersionsDatabaseListener()

        runWorker({ listener.listen() }) {
            // Waiting for matching content rather than mere existence avoids reading a
            // half-written jar.
            until { clientJar.exists() && clientJar.readBytes().contentEquals(two) }
        }

        assertEquals(mapOf("1.0.0" to "BACKUP", "2.0.0" to "ACTIVE"), storedStates())
        assertEquals("2.0.0", DatabaseManager().getLatestApplicationState().version)
        assertContentEquals(two, clientJar.readBytes())

        // Asked for again, the same md5 is not installed a second time.
        val files = DatabaseManager().mongoDatabase.getCollection(DatabaseManager.fileMetadataCollection)
        // Changing the state in the metadata directly asks for the install again without uploading
        // a new file.
        files.updateOne(
            Document("metadata.version", "2.0.0"),
            Document("\$set", Document("metadata.state", "WANT_TO_INSTALL"))
        )
        // With the jar deleted, a second install would show up as the file reappearing.
        clientJar.delete()
        // Five mongoDelay periods give the listener several chances to act before the check.
        runWorker({ listener.listen() }) { delay(5 * Updater.mongoDelay) }
        assertFalse(clientJar.exists())
    }
}
